package si.peldero.facility.assignment.detailed

import android.content.Context
import si.peldero.common.models.Assignment
import si.peldero.common.models.Space
import si.peldero.common.models.User
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedHeaderItem
import si.peldero.facility.common.list.AbstractSortableItem

internal class UpdateSpaceItem(
    private val context: Context,
    private val assignment: Assignment,
    private val space: Space,
    private val users: List<User>,
    private val adapter: AssignmentDetailedAdapter,
) : suspend (AbstractSortableItem<*>) -> AbstractSortableItem<*>? {
    override suspend fun invoke(item: AbstractSortableItem<*>): AbstractSortableItem<*>? {
        // Only header items are rebuilt with the new space and users, and any other item gives
        // null. Shared preferences and language id are read from the adapter on each call, not at
        // construction.
        return when (item) {
            is AssignmentDetailedHeaderItem -> item.updateSpace(
                context,
                assignment,
                space,
                users,
                adapter.sharedPreferences,
                adapter.languageId,
            )
            else -> null
        }
    }
}
