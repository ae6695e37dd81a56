/*
 * Defines what the lost-and-found details presenter can ask its screen to do: show the loaded
 * data, apply live updates or removals, report errors and close itself.
 */
package si.peldero.facility.lofo.details

import si.peldero.common.models.Guest
import si.peldero.common.models.LoFoModel
import si.peldero.network.mvp.MvpView

interface LoFoDetailsContract {
    interface View : MvpView {
        fun showData(lofoDetails: LofoDetailsClass)
        fun showError(error: Throwable)
        fun updateData(loFoModel: LoFoModel, guest: Guest?)
        fun removeData(loFoModel: LoFoModel?)
        fun exitLofoDetailed()
    }
}
