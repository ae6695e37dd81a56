/*
 * Returns a fresh ConsumptionOverviewFragment on each call, so no instance is reused.
 */
package si.peldero.facility.main

import androidx.fragment.app.Fragment
import si.peldero.facility.overviewconsumption.ConsumptionOverviewFragment

val ConsumptionOverviewFactory: () -> Fragment = {
    ConsumptionOverviewFragment()
}
