/*
 * Detaches the tab mediator, then empties the pager; absent views are skipped.
 */
package si.peldero.facility.tasks

internal fun TasksFragment.detachTabsAndPager() {
    tabMediator?.detach()
    viewPager?.adapter = null
}
