package si.peldero.facility.tasks.add

import si.peldero.common.models.InputType
import si.peldero.facility.tasks.add.items.TaskDatesItem

class TaskDatesItemFactory(private val activity: AddTaskActivity) : () -> TaskDatesItem {
    override operator fun invoke(): TaskDatesItem {
        // The start date click and removal are wired to the activity's future-date handlers.
        return TaskDatesItem(
                inputType = InputType.Dates,
                onDueDateClicked = activity::onDueDateClicked,
                onDueDateRemoved = activity::onDueDateRemoved,
                onStartDateClicked = activity::onFutureDateClicked,
                onStartDateRemoved = activity::onFutureDateRemoved
        )
    }

}
