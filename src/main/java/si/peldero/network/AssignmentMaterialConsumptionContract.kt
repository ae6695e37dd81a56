/*
 * Defines the callbacks the material consumption presenter uses: showData receives a possibly
 * missing assignment, the chosen consumption and the filtered addon items, and showError receives
 * stream failures.
 */
package si.peldero.network

import android.os.Bundle

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.network.mvp.MvpView

interface AssignmentMaterialConsumptionContract {

    interface View : MvpView {
        fun showData(assignment: Assignment?, assignmentConsumption: AssignmentConsumption, consumptionAddonItems: List<ConsumptionAddonItem>, savedInstanceState: Bundle?)
        fun showError(throwable: Throwable)
    }

}
