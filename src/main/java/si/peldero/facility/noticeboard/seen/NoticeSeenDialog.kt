/*
 * Dialog that lists who has seen a notice, given by a document reference id stored in its
 * arguments by generateArgs. Injection attaches the view to the presenter, and onViewCreated asks
 * it to load data. The presenter answers through showData for the first load and onEventUpdated
 * for later changes. Both set a "seen count/total" title and pass the event and users to the
 * adapter. The presenter is detached in onDestroyView.
 */
package si.peldero.facility.noticeboard.seen

import android.os.Bundle
import android.view.View
import javax.inject.Inject
import si.peldero.common.models.Event
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew

class NoticeSeenDialog : FlexDialogNew(), NoticeSeenDialogContract.View {

    companion object {

        /**
         * The key must match the one documentReferenceId reads.
         */
        fun generateArgs(documentReferenceId: String) = Bundle().apply {
            putString("args_document_reference_id", documentReferenceId)
        }
    }

    @Inject
    lateinit var dialogPresenter: NoticeSeenDialogPresenter

    override val adapter = NoticeSeenDialogAdapter()

    override val titleResId: Int = R.string.generic_seen_by

    val documentReferenceId get() = arguments?.getString("args_document_reference_id")

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        dialogPresenter.attachView(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val documentReferenceId = documentReferenceId
        if (documentReferenceId != null) {
            dialogPresenter.getData(documentReferenceId)
        } else {
            // With no id there is nothing to load, so the dialog closes.
            onDismiss()
        }
    }

    override fun showData(event: Event?, userList: List<FlexUser>) {
        // The let yields null when there is no context, so a null event or a missing context
        // closes the dialog.
        if (event == null || context?.let {
                    onUpdateTitle(String.format("%s %s/%s",
                            TranslationUtil.getString(it, R.string.generic_seen_by),
                            event.recipients.takeIf { it.isNotEmpty() }?.count { it.value.seen != null } ?: 0,
                            event.recipients.size))

                    adapter.initMessageItems(it, event, userList)
                } == null) {
            onDismiss()
        }
    }

    /**
     * Unlike showData, a null event does not close the dialog. The title then shows 0/0 and the
     * adapter gets null.
     */
    override fun onEventUpdated(event: Event?, userList: List<FlexUser>) {
        context?.apply {
            onUpdateTitle(String.format("%s %s/%s",
                    TranslationUtil.getString(this, R.string.generic_seen_by),
                    event?.recipients?.takeIf { it.isNotEmpty() }?.count { it.value.seen != null } ?: 0,
                    event?.recipients?.size ?: 0))

            adapter.updateMessageItems(this, event, userList)
        }
    }

    override fun onDestroyView() {
        // Detaches before super tears the view down.
        dialogPresenter.detachView()
        super.onDestroyView()
    }

    override fun showError(cause: Throwable) {
        recordNonFatalException(cause)
    }
}
