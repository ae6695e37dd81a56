/*
 * Reads the report's document id and current state from the arguments that generateArgs writes.
 * onViewCreated fills the list with every LofoStateBtn entry whose state differs from the current
 * one and tags each row with the entry name. A click turns the tag back into its entry and reports
 * that entry's state. The dialog is dismissed after every click, even when no listener is found or
 * the id is missing.
 */
package si.peldero.facility.lofo

import android.os.Bundle
import android.view.View

import si.peldero.common.models.LofoState
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

/**
 * Lists the states a report can be moved to (all LofoStateBtn states but its current one) and
 * hands the picked one to the parent fragment or, else, the activity as LofoStateListener.
 */
class LofoStateDialog : FlexDialogNew() {

    override val titleResId = R.string.lofo_states

    private fun getDocumentReferenceId() = requireArguments().getString("document_reference_id")

    /**
     * A missing or non-LofoState value gives null, which filters out no entry, so all five states
     * are listed.
     */
    private fun getState() = requireArguments().getSerializable("lofo_state") as? LofoState

    override val adapter: BaseDialogAdapter = BaseDialogAdapter { dataItem ->
        getDocumentReferenceId()?.let { documentId ->
            val listener = parentFragment as? LofoStateListener ?: activity as? LofoStateListener
            // The parent fragment is tried first; the activity is used only when there is no
            // parent or the parent does not implement the interface.
            listener?.onLofoStateChanged(documentId, LofoStateBtn.valueOf(dataItem.tag).state)
        }
        onDismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val state = getState()
        adapter.initDialogItems {
            LofoStateBtn.values().filter { it.state != state }.map {
                BaseDialogDataItem.newItem(
                    context = view.context,
                    tag = it.name,
                    titleResId = it.state.titleResId,
                    iconResId = it.state.iconResId,
                    iconTintResId = it.iconTintRes,
                    iconBgResId = it.bgResId
                )
            }
        }
    }

    companion object {

        fun generateArgs(documentReferenceId: String, state: LofoState?) = Bundle().apply {
            putString("document_reference_id", documentReferenceId)
            putSerializable("lofo_state", state)
        }
    }
}
