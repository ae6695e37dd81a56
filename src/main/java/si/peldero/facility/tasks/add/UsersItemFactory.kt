package si.peldero.facility.tasks.add

import si.peldero.common.models.InputType
import si.peldero.facility.tasks.add.items.TaskUsersItem

class UsersItemFactory(private val activity: AddTaskActivity) : () ->  TaskUsersItem {
    override operator fun invoke(): TaskUsersItem{
        // Users is passed positionally. Reassign permission is read once, when the item is built.
        return TaskUsersItem(
                InputType.Users,
                canReassignUsers = activity.canReassignUsers(),
                // the selected user id is ignored, only the confirm button is refreshed
                notifyConfirmButton = { activity.notifyConfirmButton() },
                removeUsersItem = activity::removeUsersItem
        )
    }
}
