/*
 * Read-only holder of the realm, default user, facility list and guest count that View.showData
 * receives.
 */
package si.peldero.facility.main

import si.peldero.common.models.DefaultFlexUser
import si.peldero.common.models.Facility
import si.peldero.common.models.FlexRealm

class MainActivityData(val realm: FlexRealm,
                       val defaultUser: DefaultFlexUser,
                       val facilities: List<Facility>,
                       val guestCount: Int)
