/*
 * Hides the tabs and shows the loading message, skipping views that are null.
 */
package si.peldero.facility.tasks

import android.view.View

internal fun TasksFragment.hideTabsShowLoading() {
    tabLayout?.visibility = View.GONE
    loadingMessage?.visibility = View.VISIBLE
}
