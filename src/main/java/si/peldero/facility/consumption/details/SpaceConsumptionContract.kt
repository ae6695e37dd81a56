/*
 * Defines the view and presenter contract for showing a space's consumptions. The presenter loads
 * consumptions for a space, addon type and language, and can complete an urgent assignment or
 * create an empty consumption. The view receives either a map from each consumption to its models
 * or an error. It then applies single add, update and remove changes for each consumption or addon
 * item.
 */
package si.peldero.facility.consumption.details

import android.content.Context

import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.network.mvp.MvpPresenter
import si.peldero.network.mvp.MvpView

interface SpaceConsumptionContract {

    interface View : MvpView {

        fun showData(data: Map<SpaceConsumption, List<SpaceConsumption.Model>>)

        fun showError(throwable: Throwable)

        fun addConsumptionItem(consumption: SpaceConsumption, models: List<SpaceConsumption.Model>)

        fun updateConsumptionItem(consumption: SpaceConsumption, models: List<SpaceConsumption.Model>)

        fun updateConsumptionAddonItem(item: ConsumptionAddonItem)

        fun removeConsumptionItem(consumption: SpaceConsumption)
    }

    interface Presenter : MvpPresenter<View> {

        fun loadConsumptions(context: Context, spaceId: Long, addonType: AddonType, languageId: String, urgentAssignmentDocumentRefId: String?)

        fun completeUrgentAssignment()

        fun createNewEmptyConsumption(type: AddonType, id: Long, parentId: Long? = null)
    }
}
