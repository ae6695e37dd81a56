/*
 * Declares one no-argument callback, onNewGroupBy, for implementers to supply.
 */
package si.peldero.facility.common.list

interface GroupByDisposable {
    fun onNewGroupBy()
}
