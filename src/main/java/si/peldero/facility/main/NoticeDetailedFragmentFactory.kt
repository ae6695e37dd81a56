/*
 * Returns a new NoticeboardListFragment on each call, the same as DrawerNoticeboardFactory.
 */
package si.peldero.facility.main

import androidx.fragment.app.Fragment
import si.peldero.facility.noticeboard.NoticeboardListFragment

val NoticeDetailedFragmentFactory: () -> Fragment = {
    NoticeboardListFragment()
}
