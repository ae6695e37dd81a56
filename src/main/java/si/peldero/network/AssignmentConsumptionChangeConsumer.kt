package si.peldero.network

import io.reactivex.functions.Consumer

import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.utils.launchOn
import si.peldero.network.api.ChangedObject

private class AssignmentConsumptionChangeConsumer<T>(
    private val presenter: AssignmentDetailsPresenter
) : Consumer<ChangedObject<AssignmentConsumption>> {
    /**
     * Each change is wrapped in a ConsumptionChangeHandler, inside a block passed to the
     * presenter's observableDispatcher through launchOn.
     */
    override fun accept(changedObject: ChangedObject<AssignmentConsumption>) {
        presenter
            .apply { observableDispatcher.launchOn {
                ConsumptionChangeHandler(this@AssignmentConsumptionChangeConsumer, changedObject)
            } }
    }
}
