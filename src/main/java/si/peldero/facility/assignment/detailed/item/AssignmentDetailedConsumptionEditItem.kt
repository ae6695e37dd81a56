/*
 * Builds the row that offers to add or edit material consumption for an assignment. A non-null
 * consumption model switches the title, icon and colour to edit mode. Whether the action is
 * enabled is decided separately, from the assignment's urgency and the user's settings for its
 * type. newItem creates the item with defaults and always passes it through updateItem, which
 * overwrites every field in place.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import android.graphics.Color
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * The plus icon and transparent background defaults apply only until updateItem runs.
 */
data class AssignmentDetailedConsumptionEditItem(
    var editConsumptionEnabled: Boolean = false,
    var titleText: String? = null,
    var iconResId: Int = R.drawable.ic_plus,
    var iconBgColor: Int = Color.TRANSPARENT,

    @param:LayoutRes override val viewType: Int,
    override var sortOrder: Int? = SORT_ORDER_DEFAULT,
) : AbstractSortableItem<Int>() {

    override fun copyData(): AssignmentDetailedConsumptionEditItem {
        return copy()
    }

    override fun getSearchValues(): List<String> {
        return emptyList()
    }

    fun updateItem(
        context: Context,
        assignment: Assignment,
        consumptionModel: AssignmentConsumption.Model?,
        sortOrder: Int? = this.sortOrder,
    ): AssignmentDetailedConsumptionEditItem {
        val isEdit = consumptionModel != null
        // This does not depend on isEdit, so an urgent assignment disables the action even when
        // consumption already exists.
        editConsumptionEnabled = !assignment.isUrgent &&
                UserAssignmentSettings.canAddMaterialConsumption(assignment.assignmentType)
        titleText = TranslationUtil.getString(
            context,
            if (isEdit) R.string.edit_consumption else R.string.add_consumption
        )
        iconResId = if (isEdit) R.drawable.ic_edit_new else R.drawable.ic_plus
        // This holds a resolved colour value rather than a resource ID, unlike iconResId.
        iconBgColor = ContextCompat.getColor(context, if (isEdit) R.color.yellow else R.color.teal_green)
        this.sortOrder = sortOrder
        return this
    }

    companion object {

        fun newItem(
            context: Context,
            assignment: Assignment,
            consumptionModel: AssignmentConsumption.Model?,
            viewType: Int,
            sortOrder: Int?,
        ): AssignmentDetailedConsumptionEditItem {
            // There is no id field, so equality of two such items depends only on their display
            // fields, viewType and sortOrder.
            return AssignmentDetailedConsumptionEditItem(
                viewType = viewType,
            ).updateItem(context, assignment, consumptionModel, sortOrder)
        }

    }

}
