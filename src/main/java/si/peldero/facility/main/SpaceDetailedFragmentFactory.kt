/*
 * Returns a new SpaceDetailsFragment on each call, with no arguments attached.
 */
package si.peldero.facility.main

import androidx.fragment.app.Fragment
import si.peldero.facility.spaces.details.SpaceDetailsFragment

val SpaceDetailedFragmentFactory:() -> Fragment = {
    SpaceDetailsFragment()
}
