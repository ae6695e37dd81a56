/*
 * Defines the view contract: show addon items with their chosen quantities and a bundle, or show
 * an error.
 */
package si.peldero.facility.consumption.addedit

import android.os.Bundle

import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.network.mvp.MvpView

interface AddEditSpaceConsumptionContract {
    interface View : MvpView {
        fun showItems(checkedItemQuantities: Map<ConsumptionAddonItem, Int?>, facilityId: Bundle?)
        fun showError(throwable: Throwable)
    }
}
