/*
 * Callback that reports a clicked space id and whether its attributes are expanded.
 */
package si.peldero.facility.spaces

interface OnSpaceItemClicked {
    fun itemClicked(spaceId: Long, attributesExpanded: Boolean)
}
