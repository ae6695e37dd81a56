/*
 * Returns a new LofoOverviewFragment on each call, with no arguments set here.
 */
package si.peldero.facility.main

import androidx.fragment.app.Fragment
import si.peldero.facility.lofo.LofoOverviewFragment

val DrawerLofoFactory: () -> Fragment = {
    LofoOverviewFragment()
}
