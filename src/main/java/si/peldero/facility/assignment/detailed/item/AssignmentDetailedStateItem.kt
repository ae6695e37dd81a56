/*
 * Builds the row that shows an assignment's state: text, icon and an enabled flag, all derived
 * from the assignment and an optional space. The documentReferenceId is set once at creation and
 * is the value passed back on clicks. updateItem recomputes the three state fields in place and
 * returns the same object.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import si.peldero.common.models.Assignment
import si.peldero.common.models.Space
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.util.getAssignmentState
import si.peldero.facility.util.getStateImageRes

/**
 * stateIconResId stays 0 and stateText stays null until updateItem runs.
 */
data class AssignmentDetailedStateItem(
    val documentReferenceId: String,
    var stateEnabled: Boolean = false,
    var stateIconResId: Int = 0,
    var stateText: String? = null,
    override val viewType: Int,
    override var sortOrder: Int? = SORT_ORDER_DEFAULT
) : AbstractSortableItem<Int>() {
    companion object {
        fun newItem(
            context: Context,
            assignment: Assignment,
            space: Space?,
            viewType: Int,
            sortOrder: Int?
        ): AssignmentDetailedStateItem {
            // The id is taken from this assignment only, and later updateItem calls never change
            // it.
            return AssignmentDetailedStateItem(assignment.documentReferenceId, viewType = viewType)
                .updateItem(context, assignment, space, sortOrder)
        }
    }

    fun updateItem(
        context: Context,
        assignment: Assignment,
        space: Space?,
        sortOrder: Int? = this.sortOrder
    ): AssignmentDetailedStateItem {
        // The space may be null, and it is passed on unchanged to both helpers.
        stateText = context.getAssignmentState(assignment, space)
        // The pair's first value is the enabled flag, and its second is the icon drawable
        // resource.
        val stateImage = assignment.getStateImageRes(space)
        stateEnabled = stateImage.first
        stateIconResId = stateImage.second

        // Leaving out sortOrder keeps the current order, while passing null clears it.
        this.sortOrder = sortOrder
        return this
    }

    override fun copyData(): AssignmentDetailedStateItem = copy()
    public override fun getSearchValues(): List<String> = emptyList()
}
