/*
 * Shows one row of the add-task list with the chosen code and an assignment-priority button, and
 * lets the user clear the code or ask to change the priority. The item keeps the state (`code`,
 * `priority`) and the callbacks. `ViewHolder.bindView` reads that state into the views on each
 * bind. Clearing the code changes the item and then calls `removedCode`. Priority clicks only
 * report the current value to `priorityClickListener`, so the caller must set `priority` and
 * rebind for the button to change.
 */
package si.peldero.facility.tasks.add.items

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.AssignmentPriority
import si.peldero.common.models.InputType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.common.list.saved_state.SelectedStateHandler

class AddTaskCodeItem(
    inputType: InputType,
    var code: SelectedStateHandler.SavedState? = null,
    var priority: AssignmentPriority,
    val priorityClickListener: ((AssignmentPriority) -> Unit),
    private val removedCode: () -> Unit
): AbstractSortableItem<AddTaskCodeItem.ViewHolder>() {
    override val type: Int = R.id.add_task_code_item

    /**
     * Items sort by the position of their input type within the `InputType` enum.
     */
    override val sortOrder: Int = inputType.ordinal

    override val savedInstanceStateKey: String = "add_task_code_item"

    override val layoutRes: Int = R.layout.item_task_code

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    /**
     * Writes under the same two keys that `onRestoreInstanceState` reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("priority", priority)
        outState.putParcelable("code", code)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Restore expects the bundle written by `onSaveInstanceState`; the cast assumes a priority
        // was stored under "priority".
        priority = savedInstanceState["priority"] as AssignmentPriority
        code = savedInstanceState.getParcelable("code")
    }

    class ViewHolder(view: View): FastAdapter.ViewHolder<AddTaskCodeItem>(view) {

        private val codeText = view.findViewById<TextView>(
            R.id.assignment_code)
        private val closeBtn = view.findViewById<View>(R.id.icon_close)
        private val codeContainer = view.findViewById<View>(R.id.container_code)
        private val priorityBtn = view.findViewById<TextView>(R.id.assignment_priority)
        private val assignmentPriorityLayout = view.findViewById<LinearLayout>(R.id.assignment_priority_layout)

        override fun bindView(item: AddTaskCodeItem, payloads: List<Any>) {
            // INVISIBLE rather than GONE keeps the code area's layout space, so the row does not
            // resize when a code is added or removed.
            codeContainer.visibility = if (item.code != null) View.VISIBLE else View.INVISIBLE
            codeText.text = item.code?.title
            // The close button follows the container, so it only shows while a code is set.
            closeBtn.visibility = codeContainer.visibility

            val ctx = itemView.context

            // Maps the priority to a label and a background. For example, Medium gives the
            // assignment_priority_2 string on a primary-coloured rounded background.
            val (priority, bg) = when (item.priority) {
                AssignmentPriority.Low ->
                    TranslationUtil.getString(ctx, R.string.assignment_priority_1) to R.drawable.bg_rounded_gray

                AssignmentPriority.Medium ->
                    TranslationUtil.getString(ctx, R.string.assignment_priority_2) to R.drawable.bg_rounded_primary

                AssignmentPriority.High ->
                    TranslationUtil.getString(ctx, R.string.assignment_priority_3) to R.drawable.bg_rounded_red

                else ->
                    TranslationUtil.getString(ctx, R.string.assignment_priority_high) to R.drawable.bg_rounded_red
            }


            // The priority button shows only the first letter of the label
            var p: String? = priority.ifBlank { null }
            // A non-blank label has at least one character, so `substring(0, 1)` cannot go out of
            // range. A blank label leaves the button text null.
            if (p != null) {
                p = p.substring(0, 1)
            }

            priorityBtn.text = p
            priorityBtn.background = ContextCompat.getDrawable(ctx, bg)

            // Clears the code on the item itself, so a later rebind or state save sees no code.
            // The owner is then told through `removedCode`.
            closeBtn.setOnClickListener {
                codeContainer.visibility = View.INVISIBLE
                item.code = null
                item.removedCode()
            }

            assignmentPriorityLayout.setOnClickListener {
                // Passes the priority the item holds at click time, not the one shown when the
                // view was bound.
                item.priorityClickListener(item.priority)
            }
        }

        override fun unbindView(item: AddTaskCodeItem) {

        }

    }
}
