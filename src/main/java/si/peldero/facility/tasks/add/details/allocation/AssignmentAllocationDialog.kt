/*
 * Shows a dialog that lists every AssignmentAllocationType as a selectable row and reports the
 * chosen type back to its host. In onViewCreated the adapter builds one row per enum constant. A
 * row click maps the row back to its constant, notifies the listener, and then dismisses the
 * dialog.
 */
package si.peldero.facility.tasks.add.details.allocation

import android.os.Bundle
import android.view.View

import si.peldero.common.models.AssignmentAllocationType
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogDetailedDataItem

class AssignmentAllocationDialog : FlexDialogNew() {
    interface Listener {
        fun onAllocationTypeChanged(allocationType: AssignmentAllocationType)
    }

    override val titleResId: Int = R.string.assignment_type
    /**
     * Each row's tag is the constant's name, set in onViewCreated, so valueOf maps it back to that
     * constant. The parent fragment is tried before the activity. If neither implements Listener,
     * the choice is dropped, but the dialog still closes.
     */
    override val adapter: AssignmentAllocationDialogAdapter =
        AssignmentAllocationDialogAdapter { dataItem ->
            val allocationType = AssignmentAllocationType.valueOf(dataItem.tag)
            (parentFragment as? Listener ?: activity as? Listener)
                ?.onAllocationTypeChanged(allocationType)
            onDismiss()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rows are built inside the adapter's main-thread coroutine, using each constant's title,
        // description and icon resources.
        adapter.initDialogItems {
            AssignmentAllocationType.values().map {
                BaseDialogDetailedDataItem.newItem(
                    view.context,
                    it.name,
                    it.titleResId,
                    it.descriptionResId,
                    it.iconResId
                )
            }
        }
    }
}
