/*
 * Holds a task's due date, future date and repeat settings for one row of the sortable list and
 * renders them. The caller supplies four callbacks that open or clear each date. The item stores
 * no picker logic itself and only displays the fields the caller has set. The three fields are
 * saved into a Bundle and restored from it, and each bind rebuilds every text, visibility and
 * click listener from the item's current values.
 */
package si.peldero.facility.tasks.add.items

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.Timestamp
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.Assignment
import si.peldero.common.models.InputType
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.tasks.add.details.TaskRepeatingDialog
import si.peldero.facility.util.formatDateTime
import si.peldero.facility.util.getDateLocale

class TaskDatesItem(
    inputType: InputType,
    var dateDue: Timestamp? = null,
    var dateFuture: Timestamp? = null,
    var repeating: Assignment.Repeating? = null,
    val onDueDateClicked: () -> Unit,
    val onDueDateRemoved: () -> Unit,
    val onFutureDateClicked: () -> Unit,
    val onFutureDateRemoved: () -> Unit
) : AbstractSortableItem<TaskDatesItem.ViewHolder>() {

    /**
     * The row's position comes from the InputType ordinal, so it follows the enum's declaration
     * order.
     */
    override val sortOrder = inputType.ordinal
    override val savedInstanceStateKey = "add_task_dates_item"

    override val type: Int
        get() = R.id.item_task_dates
    override val layoutRes: Int
        get() = R.layout.item_task_dates

    override fun getViewHolder(v: View)= ViewHolder(v)

    override fun onSaveInstanceState(outState: Bundle) {
        // Only non-null values are written, so a missing key means the field was unset.
        dateDue?.let { outState.putParcelable("date_due", it) }
        dateFuture?.let { outState.putParcelable("date_future", it) }
        repeating?.let { outState.putParcelable("repeating", it) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // getParcelable returns null for an absent key, so cleared fields come back as null
        // instead of keeping stale values.
        dateDue = savedInstanceState.getParcelable("date_due")
        dateFuture = savedInstanceState.getParcelable("date_future")
        repeating = savedInstanceState.getParcelable("repeating")
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<TaskDatesItem>(view) {

        private val dueDateText = view.findViewById<TextView>(R.id.task_date_due_text)
        private val dueDateRemove = view.findViewById<ImageView>(R.id.task_date_due_remove)
        private val futureDateText = view.findViewById<TextView>(R.id.task_date_future_text)
        private val futureDateRepeatingTypeText = view.findViewById<TextView>(R.id.task_date_future_repeating_type_text)
        private val futureDateRepeatingEndTypeText = view.findViewById<TextView>(R.id.task_date_future_repeating_end_type_text)
        private val futureDateSpace = view.findViewById<View>(R.id.space_date_future)
        private val futureDateRemove = view.findViewById<ImageView>(R.id.task_date_future_remove)

        override fun unbindView(item: TaskDatesItem) {}

        override fun bindView(item: TaskDatesItem, payloads: List<Any>) {
            // The locale is read from the view's context and is used to format both dates.
            val dateLocale = itemView.context.getDateLocale()

            // set the dates
            dueDateText.text = item.dateDue?.formatDateTime(dateLocale)
            // A null date leaves the text view empty.
            futureDateText.text = item.dateFuture?.formatDateTime(dateLocale)

            // set the repeating types
            item.repeating?.let { repeating ->
                with(futureDateRepeatingTypeText) {
                    // The repeat summary is built from both the repeat settings and the future
                    // date, so it may change when only the date changes.
                    text = TaskRepeatingDialog.getRepeatingTypeText(context, item.dateFuture, repeating)
                    visibility = View.VISIBLE
                }

                with(futureDateRepeatingEndTypeText) {
                    // When no end type text is available, the end line is hidden and the repeat
                    // line stays visible.
                    TaskRepeatingDialog.getRepeatingEndTypeText(context, repeating)?.let { endTypeText ->
                        text = endTypeText
                        visibility = View.VISIBLE
                    } ?: run { visibility = View.GONE }
                }
            } ?: futureDateRepeatingTypeText.run {
                // Without repeat settings both repeat lines are hidden, so a recycled view does
                // not keep an earlier item's text.
                visibility = View.GONE
                futureDateRepeatingEndTypeText.visibility = View.GONE
            }

            // set the click listeners
            dueDateText.setOnClickListener {
                item.onDueDateClicked()
            }

            dueDateRemove.setOnClickListener {
                item.onDueDateRemoved()
            }

            // The remove icon appears only when a due date is set, since there is nothing to clear
            // otherwise.
            dueDateRemove.visibility = if (item.dateDue != null) View.VISIBLE else View.GONE

            // Future date taps are taken on the space view, not on the date text as with the due
            // date.
            futureDateSpace.setOnClickListener {
                item.onFutureDateClicked()
            }

            futureDateRemove.setOnClickListener {
                item.onFutureDateRemoved()
            }

            // As with the due date, the remove control appears only while a future date exists.
            futureDateRemove.visibility = if (item.dateFuture != null) View.VISIBLE else View.GONE
        }
    }
}
