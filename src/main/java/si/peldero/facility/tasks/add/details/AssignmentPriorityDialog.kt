/*
 * Shows the assignment priorities from the user's visible-priority settings, minus Urgent, as a
 * pickable list and reports the tapped one. Each item's tag holds the enum name, and the adapter
 * callback turns it back into an AssignmentPriority. The listener is looked up on the parent
 * fragment first, then on the activity. The dialog closes after every tap, even when neither of
 * them implements Listener.
 */
package si.peldero.facility.tasks.add.details

import android.os.Bundle
import android.view.View

import si.peldero.common.models.AssignmentPriority
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

class AssignmentPriorityDialog : FlexDialogNew() {

    interface Listener {
        fun onPriorityChanged(assignmentPriority: AssignmentPriority)
    }

    override val titleResId: Int = R.string.assignment_priority_title
    override val adapter: BaseDialogAdapter = BaseDialogAdapter { dataItem ->
        val assignmentPriority = AssignmentPriority.valueOf(dataItem.tag)
        val listener = (parentFragment as? Listener) ?: (activity as? Listener)
        listener?.onPriorityChanged(assignmentPriority)
        onDismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.initDialogItems {
            return@initDialogItems UserSettings.getVisibleAssignmentPriorities().mapNotNull { assignmentPriority ->
                when (assignmentPriority) {
                    // Returning null here makes mapNotNull drop Urgent, so it is never offered
                    // even when the settings list it as visible.
                    AssignmentPriority.Urgent -> {
                        null
                    }
                    else -> {
                        BaseDialogDataItem.newItem(
                            context = view.context,
                            tag = assignmentPriority.name,
                            titleResId = assignmentPriority.titleResId,
                            iconResId = assignmentPriority.iconResId,
                            iconTintResId = assignmentPriority.iconTintResId,
                        )
                    }
                }
            }
        }
    }
}
