package si.peldero.facility.tasks.add

import si.peldero.common.models.InputType
import si.peldero.facility.tasks.add.items.AddTaskCodeItem

class TaskCodeItemFactory(private val activity: AddTaskActivity) : () -> AddTaskCodeItem {
    override operator fun invoke(): AddTaskCodeItem {
        // The default priority is read from the presenter for the activity's current task type
        // each time an item is built.
        return AddTaskCodeItem(
                inputType = InputType.Code,
                priority = activity.presenter.getDefaultPriority(activity.taskType),
                // the selected priority is ignored, the activity opens its own priority picker
                onPriorityClicked = { activity.onPriorityClicked() },
                onCodeRemoved = activity::onCodeRemoved
        )
    }

}
