/*
 * Declares one no-argument callback, onNewSort, for implementers to supply.
 */
package si.peldero.facility.common.list

interface SortDisposable {
    fun onNewSort()
}
