/*
 * Shows a dialog with one action row per Type value, for the document reference id passed in
 * through generateArgs. Choosing a row looks for an AssignmentClickListener on the parent
 * fragment, falling back to the host activity. It sends that listener the reference id and the
 * state named by the row's tag. The dialog then dismisses in every case.
 */
package si.peldero.facility.tasks

import android.os.Bundle
import android.view.View
import si.peldero.common.models.Assignment
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem
import si.peldero.network.AssignmentClickListener

class AssignmentAssignDialog : FlexDialogNew() {

    override val titleResId : Int = R.string.assign_to
    /**
     * The tag is the state's enum name set in onViewCreated, so valueOf maps it back. If the
     * arguments hold no reference id, no listener is called, but the dialog still dismisses.
     */
    override val adapter = BaseDialogAdapter { dataItem ->
        getDocumentReferenceId()?.also { referenceId ->
            val listener = parentFragment as? AssignmentClickListener ?: activity as? AssignmentClickListener
            listener?.openAction(referenceId, Assignment.AssignmentItemActionState.valueOf(dataItem.tag))
        }
        onDismiss()
    }

    companion object {
        private const val DOCUMENT_REFERENCE_ID = "document_reference_id"

        fun generateArgs(documentReferenceId: String) : Bundle {
            return Bundle().apply {
                putString(DOCUMENT_REFERENCE_ID, documentReferenceId)
            }
        }
    }

    /**
     * requireArguments throws if no arguments were set, so a Bundle from generateArgs must be
     * attached before the dialog is shown.
     */
    private fun getDocumentReferenceId() = requireArguments().getString(DOCUMENT_REFERENCE_ID)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.initDialogItems {
            mutableListOf<BaseDialogDataItem>().apply {
                Type.values().forEach {
                    add(BaseDialogDataItem.newItem(view.context, it.state.name, it.titleResId))
                }
            }
        }
    }

    enum class Type (
        val state: Assignment.AssignmentItemActionState,
        val  titleResId: Int
        ) {
        REASSIGN(Assignment.AssignmentItemActionState.DIRECTLY_TO_REASSIGN, R.string.assign),
        SELF_ASSIGN(Assignment.AssignmentItemActionState.SELF_ASSIGN_NO_CONFIRMATION, R.string.self_assign)
    }
}
