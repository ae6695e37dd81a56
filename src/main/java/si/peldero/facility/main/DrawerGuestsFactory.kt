/*
 * Returns a new GuestsOverviewFragment on each call, with no arguments set here.
 */
package si.peldero.facility.main

import androidx.fragment.app.Fragment
import si.peldero.facility.guests.GuestsOverviewFragment

val DrawerGuestsFactory: () -> Fragment = {
    GuestsOverviewFragment()
}
