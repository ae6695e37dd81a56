/*
 * Lists the calls a presenter makes on the lost-and-found list view. They cover a full load with
 * categories and guests, adding, updating or removing one item, and reporting an error.
 */
package si.peldero.facility.lofo.list

import si.peldero.common.models.Guest
import si.peldero.common.models.LoFoCategories
import si.peldero.common.models.LoFoModel
import si.peldero.network.mvp.MvpView

class LofoListContract {
    interface View : MvpView {
        fun showData(lofoList: List<LoFoModel>, loFoCategories: List<LoFoCategories>, guestMap : Map<Long, Guest>)
        fun addLofoItem(lofo: LoFoModel, guest: Guest?)
        fun updateLofoItem(lofo: LoFoModel, guest: Guest?)
        fun removeLofoItem(lofo: LoFoModel)
        fun showError(cause: Throwable)
    }
}
