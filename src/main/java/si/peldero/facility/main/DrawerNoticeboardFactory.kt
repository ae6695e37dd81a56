/*
 * Returns a new NoticeboardListFragment on each call, with no arguments set here.
 */
package si.peldero.facility.main

import androidx.fragment.app.Fragment
import si.peldero.facility.noticeboard.NoticeboardListFragment

val DrawerNoticeboardFactory: () -> Fragment = {
    NoticeboardListFragment()
}
