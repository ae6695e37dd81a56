/*
 * Returns a new FlexWebFragment on each call, with no arguments set here.
 */
package si.peldero.facility.main

import androidx.fragment.app.Fragment
import si.peldero.facility.common.FlexWebFragment

val DrawerCleaningTimesWebFactory: () -> Fragment = {
    FlexWebFragment()
}
