package si.peldero.network

import io.reactivex.functions.Consumer

import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.utils.launchOn
import si.peldero.network.api.ChangedObject

internal class AssignmentConsumptionChangeConsumer(
    private val presenter: AssignmentDetailsPresenter
) : Consumer<ChangedObject<AssignmentConsumption>> {
    /**
     * Each change is handed to handleSpaceConsumptionChange, inside a block passed to the
     * presenter's observableDispatcher through launchOn.
     */
    override fun accept(changedObject: ChangedObject<AssignmentConsumption>) {
        presenter
            .apply { observableDispatcher.launchOn {
                handleSpaceConsumptionChange(changedObject)
            } }
    }
}
