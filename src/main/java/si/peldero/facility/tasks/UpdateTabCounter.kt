/*
 * Lets a tab's task count be updated by the tab's integer id.
 */
package si.peldero.facility.tasks

interface UpdateTabCounter {
    fun updateTabCounter(tabItemId: Int, taskCount: Int): Unit?
}
