/*
 * Bundles one lost-and-found item with its lookup data. The presenter's zip builds it and the view
 * receives it through showData.
 */
package si.peldero.facility.lofo.details

import si.peldero.common.models.FlexUser
import si.peldero.common.models.Guest
import si.peldero.common.models.LoFoCategories
import si.peldero.common.models.LoFoModel

/**
 * guestMap is keyed by guest id.
 */
class LofoDetailsClass(val lofo: LoFoModel,
                       val categories: List<LoFoCategories>,
                       val guestMap: Map<Long, Guest>,
                       val users: List<FlexUser>)
