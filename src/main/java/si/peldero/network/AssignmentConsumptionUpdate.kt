/*
 * Wraps one view update of an assignment consumption as a suspend function value that other code
 * can run later; invoking it passes the model and data changes to the presenter's view, if one is
 * attached.
 */
package si.peldero.network

import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.common.DataChanges

internal class AssignmentConsumptionUpdate(
  private val assignmentConsumptionModel: AssignmentConsumption.Model,
  private val dataChanges: DataChanges,
  private val presenter: AssignmentDetailsPresenter,
  private val addonItem: ConsumptionAddonItem
) : suspend () -> Unit {
    override suspend fun invoke() {
        presenter.mvpView?.updateAssignmentConsumption(assignmentConsumptionModel, dataChanges)
    }
}
