package si.peldero.facility.assignment.detailed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import si.peldero.common.models.Assignment
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.User
import si.peldero.common.models.common.DataChanges

/**
 * A class that updates a [Space] and/or [Reservation] in an existing assignment detailed data.
 */
internal class UpdateSpaceAndReservationsTask(
    private val adapter: AssignmentDetailedAdapter,
    private val dataChanges: DataChanges,
    private val context: Context,
    private val assignment: Assignment,
    private val space: Space,
    private val users: List<User>,
    private val reservations: List<Reservation>,
) {
    /** Updates the changed items, then notifies the adapter on [Dispatchers.Main]. */
    suspend fun run() {
        // Each update runs only when its change flag is set, and the space update always comes
        // before the reservations update.
        if (dataChanges.hasChange(Assignment.CHANGE_SPACE)) {
            adapter.setItem(
                UpdateSpaceHeaderMatch,
                false,
                update = UpdateSpaceItem(context, assignment, space, users, adapter),
            )
        }

        if (dataChanges.hasChange(Assignment.CHANGE_RESERVATIONS)) {
            adapter.setItem(
                UpdateReservationsMatch,
                false,
                update = UpdateReservationsItem(context, reservations, adapter),
            )
        }
        // Called once after both updates, and also when neither change flag is set.
        adapter.notifyDataChanged(Dispatchers.Main)
    }
}
