/*
 * Builds the display text for an assignment's on-hold row from its hold time and hold message.
 * newItem sets only the view type and delegates to updateItem. updateItem changes and returns the
 * same instance, so existing items can be refreshed in place.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import si.peldero.common.models.Assignment
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.util.formatDateTime

data class AssignmentDetailedOnHoldItem(
    var onHoldDateText: String? = null,
    var onHoldMessageText: String? = null,
    override val viewType: Int,
    override var sortOrder: Int? = SORT_ORDER_DEFAULT
) : AbstractSortableItem<Int>() {

    companion object {
        fun newItem(
            context: Context,
            assignment: Assignment,
            viewType: Int,
            sortOrder: Int?
        ) = AssignmentDetailedOnHoldItem(
            viewType = viewType
        ).updateItem(context, assignment, sortOrder)
    }

    override fun copyData() = copy()

    override fun getSearchValues(): List<String> = emptyList()

    fun updateItem(
        context: Context,
        assignment: Assignment,
        sortOrder: Int? = this.sortOrder
    ): AssignmentDetailedOnHoldItem {
        // With no hold time the date text stays null; otherwise the time is formatted with the
        // context and prefixed with a label from resources as "label: time".
        val onHoldDateText = assignment.on_hold?.let { time ->
            String.format("%s: %s", TranslationUtil.getString(context, R.string.time), time.formatDateTime(context))
        }
        // A message made only of whitespace is treated like a missing one and becomes null.
        val onHoldMessageText = assignment.on_hold_message?.let {
            if (it.isNotBlank()) it else null
        }

        return apply {
            this.onHoldDateText = onHoldDateText
            this.onHoldMessageText = onHoldMessageText
            this.sortOrder = sortOrder
        }
    }


}
