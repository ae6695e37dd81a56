/*
 * Callback through which a dialog reports the action chosen for a space.
 */
package si.peldero.facility.spaces

interface CommonDialogListener {
    fun selectedAction(item: CommonItem, spaceId: Long)
}
