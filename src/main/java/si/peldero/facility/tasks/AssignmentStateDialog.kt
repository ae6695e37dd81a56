/*
 * Shows a dialog listing assignment states and reports the one the user taps. generateArgs packs a
 * document id and state list into a Bundle; onViewCreated reads the list into adapter items, and
 * the click handler reads the id and passes the chosen state to a listener. The Bundle keys must
 * match between writer and readers.
 */
package si.peldero.facility.tasks

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes

import si.peldero.common.models.Assignment
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem
import si.peldero.facility.util.getAssignmentState
import si.peldero.facility.util.getAssignmentStateIconResId

class AssignmentStateDialog : FlexDialogNew() {

    @StringRes
    override val titleResId = R.string.assignment_states

    private fun getDocumentReferenceId() =
        requireArguments().getString("document_reference_id")

    @Suppress("UNCHECKED_CAST")
    private fun getStateList() =
        requireArguments().getSerializable("state_list") as? List<Assignment.State>

    /**
     * Each item's tag is the enum name set in onViewCreated, so valueOf restores the state. The
     * parent fragment is tried before the activity as listener.
     */
    override val adapter: BaseDialogAdapter = BaseDialogAdapter { dataItem ->
        getDocumentReferenceId()?.let { documentId ->
            val listener = parentFragment as? AssignmentStateChangeListener ?: activity as? AssignmentStateChangeListener
            listener?.changeAssignmentStateTo(
                Assignment.State.valueOf(dataItem.tag),
                documentId
            )
        }
        // Runs whether or not an id or listener was found.
        onDismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing or empty list calls onDismiss at once instead of showing no items.
        getStateList()?.takeIf { it.isNotEmpty() }?.let {
            adapter.initDialogItems {
                it.map {
                    BaseDialogDataItem(
                        it.name,
                        view.context.getAssignmentState(state = it),
                        getAssignmentStateIconResId(state = it)
                    )
                }
            }
        } ?: onDismiss()
    }

    companion object {

        fun generateArgs(
            documentReferenceId: String,
            states: List<Assignment.State>
        ) = Bundle().apply {
            putString("document_reference_id", documentReferenceId)
            // Copied into an ArrayList because putSerializable needs a Serializable value.
            putSerializable("state_list", ArrayList(states))
        }
    }
}
