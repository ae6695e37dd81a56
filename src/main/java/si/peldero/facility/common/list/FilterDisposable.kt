package si.peldero.facility.common.list

/**
 * Notified when a new filter is set
 */

interface FilterDisposable {
    /**
     * Takes no arguments; the new filter itself is not passed in.
     */
    fun onNewFilter()
}
