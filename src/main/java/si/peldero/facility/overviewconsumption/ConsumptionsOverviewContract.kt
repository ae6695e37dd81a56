/*
 * Defines what the consumption presenter can call on its view: deliver consumptions grouped by
 * space, or report an error.
 */
package si.peldero.facility.overviewconsumption

import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.network.mvp.MvpView

interface ConsumptionsOverviewContract {

    interface View : MvpView {

        fun showData(consumptionsMap: Map<Space, List<SpaceConsumption.Model>>)

        fun showError(cause: Throwable)
    }
}
