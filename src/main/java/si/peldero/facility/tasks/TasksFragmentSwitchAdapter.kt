package si.peldero.facility.tasks

import android.view.View
import si.peldero.common.utils.withMainContext

/**
 * Tears down the current tabs, then either hides the pager and shows the no-data message when no
 * tabs exist or installs a new adapter that keeps the tab layout in step with its list.
 */
suspend fun TasksFragment.switchAdapterCoroutine() {
    withMainContext {
        switchAdapterStep1(this@switchAdapterCoroutine)
    }

    (viewPager?.adapter as? TasksPagerAdapter)?.updateTabList(emptyList())

    // The tab list is calculated in the caller's context, outside the main-thread blocks.
    val tabList = calculateTabList()

    if (tabList.isEmpty()) {
        withMainContext {
            switchAdapterStep3(this@switchAdapterCoroutine)
        }
    } else {
        withMainContext {
            viewPager?.adapter = TasksPagerAdapter(
                this@switchAdapterCoroutine,
                "child_fragment_request_key",
                tabList,
                changed@{ positionStart, itemCount ->
                    val tabLayout = tabLayout ?: return@changed
                    // Covers positionStart up to but not including positionStart + itemCount; for
                    // example, 2 and 3 give positions 2, 3 and 4.
                    for (pt in positionStart..<(positionStart + itemCount)) {
                        val tab = tabLayout.getTabAt(pt) ?: continue
                        getTabItem(pt)?.updateTabView(tab)
                    }
                },
                inserted@{ positionStart, itemCount ->
                    val tabLayout = tabLayout ?: return@inserted
                    for (pt in positionStart..<(positionStart + itemCount)) {
                        val tab = tabLayout.newTab()
                        onConfigureTab(tab, pt)
                        // Inserting at pt in ascending order puts each tab straight at its final
                        // index.
                        tabLayout.addTab(tab, pt)
                    }
                },
                removed@{ positionStart, itemCount ->
                    val tabLayout = tabLayout ?: return@removed
                    // Each removal shifts the following tabs down, so the same index is removed repeatedly.
                    for (pt in positionStart..<(positionStart + itemCount)) {
                        // Stops early when fewer tabs remain than itemCount.
                        if (tabLayout.getTabAt(positionStart) != null) {
                            tabLayout.removeTabAt(positionStart)
                        }
                    }
                }
            )
            tabMediator?.attach()
            tabLayout?.visibility = View.VISIBLE
        }
    }
}

private suspend fun TasksFragment.switchAdapterStep1(tasksFragment: TasksFragment) {
    synchronized(tasksFragment) {
        tabMediator?.detach()
        tabLayout?.removeAllTabs()
    }
}

/**
 * With no tabs, loading ends with the no-data message in its place.
 */
private suspend fun TasksFragment.switchAdapterStep3(tasksFragment: TasksFragment) {
    synchronized(tasksFragment) {
        tabLayout?.visibility = View.GONE
        viewPager?.adapter = null
    }
    showNoDataMessage()
}
