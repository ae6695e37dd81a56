/*
 * Edits the answer to one question of a questionnaire. It shows a list of cards: a header with the
 * response and severity, an optional comment and optional attachments. Below them is a row of
 * bottom buttons that mark which parts differ from the original answer. The presenter holds
 * `answer` and `answerOriginal`, and every card reads them through lambdas. Each user action,
 * whether a dialog callback, typing, voice input or adding files, changes `presenter.answer`, then
 * refreshes the affected card, its bottom button and the confirm button, in that order. Confirm
 * copies the answer and the trashed files into `AnsweredQuestionnairesDataHolder`, posts a
 * fragment result and goes back.
 */
package si.peldero.facility.questionnaires.add.question

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Button

import androidx.activity.ComponentActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil

import io.reactivex.disposables.Disposable

import javax.inject.Inject

import si.peldero.common.models.Question
import si.peldero.common.models.QuestionnaireResponseSetItem
import si.peldero.common.models.common.KeyInputType
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.common.BaseEditFragment
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.gallery.GalleryActivity
import si.peldero.facility.questionnaires.add.question.dialog.response.QuestionResponseDialog
import si.peldero.facility.questionnaires.add.question.dialog.severity.QuestionSeverityDialog
import si.peldero.facility.questionnaires.add.question.items.QuestionCommentItem
import si.peldero.facility.questionnaires.add.question.items.QuestionFilesItem
import si.peldero.facility.questionnaires.add.question.items.QuestionHeaderItem
import si.peldero.facility.questionnaires.questions.AnsweredQuestionnairesDataHolder
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.showFragment
import si.peldero.facility.util.showIf

/**
 * Implements both dialog listener interfaces, so picks made in the child dialogs come back through
 * onSeverityChanged and onResponseChanged.
 */
class AddQuestionFragment : BaseEditFragment(), QuestionResponseDialog.ClickListener, QuestionSeverityDialog.ClickListener, AddQuestionContract.View {


    /**
     * Injected in injectDependencies. It owns the edited answer, the original answer, the upload
     * requests and the trash lists that every method here reads.
     */
    @Inject
    lateinit var presenter: AddQuestionPresenter

    /**
     * Bound in onViewCreated and cleared in onDestroyView, which is why every use goes through a
     * safe call.
     */
    private var recyclerView: RecyclerView? = null
    private var recyclerViewButtons: RecyclerView? = null
    private var confirmButton: Button? = null

    /**
     * `adapter` holds the content cards and `adapterButtons` holds the bottom buttons. Both belong
     * to the fragment rather than the view, so they outlive a destroyed view and are reattached in
     * showInitialItems.
     */
    private val adapter by lazy { FastItemAdapter<AbstractSortableItem<out RecyclerView.ViewHolder>>() }
    private val adapterButtons by lazy { FastItemAdapter<AbstractSortableItem<out RecyclerView.ViewHolder>>() }

    /**
     * Disposed in onDestroyView, so the data-holder callback cannot run after the view is gone.
     */
    private var initDisposable: Disposable? = null

    /**
     * One instance is reused for the whole fragment, and addOrChangeItem and removeItem look up
     * that same object. Edits from the card come back through notifyCommentItem, and its
     * microphone goes to onSpeechClicked.
     */
    private val questionCommentItem by lazy {
        QuestionCommentItem(QuestionnaireInputType.Comment, QuestionCommentItem.Data(
                { presenter.answer }
        ), hasVoiceInput(), ::onSpeechClicked, ::notifyCommentItem)
    }

    /**
     * Reads the question and the answer through lambdas at bind time, so a rebind always shows the
     * current presenter state.
     */
    private val questionHeaderItem by lazy {
        QuestionHeaderItem(inputType = QuestionnaireInputType.Severity,
                data = QuestionHeaderItem.Data({ presenter.question }, { presenter.answer }),
                responseClickListener = ::onResponseClicked,
                sharedPreferences = this.sharedPreferences)

    }

    /**
     * Lists the answer's photos plus the upload requests that are not yet in the presenter's
     * trash, so a removed upload disappears at once, before confirm.
     */
    private val photosItem by lazy {
        QuestionFilesItem(inputType = QuestionnaireInputType.Attachments, data = QuestionFilesItem.Data(
                { presenter.answer },
                { presenter.fileRequestList.minus(presenter.getTrashFileRequests()) }
        ), onSubscribe = { fileUri, block ->
            presenter.subscribeToChanges(fileUri, block)
        }, onRetryUpload = { fileRequest ->
            presenter.retryFileUpload(fileRequest)
        }, onRemoveUpload = { fileRequest ->
            presenter.removeRequestData(fileRequest)
        }, onPhotoClicked = { photos, selectedPosition ->
            context?.let {
                GalleryActivity.newInstance(it, photos, selectedPosition)
            }
        }, removeFilesListener = { photos, trashFiles, trashFileRequests, allImagesRemoved ->
            presenter.answer.photoFiles
                    .clear()
            presenter.answer.photoFiles
                    .addAll(photos)

            presenter.addFilesToTrash(trashFiles)
            presenter.addFileRequestsToTrash(trashFileRequests)

            if (allImagesRemoved) {
                // Dropping the card when nothing is left keeps the list consistent with
                // showInitialItems, which only adds it when photos or upload requests exist.
                removePhotosItem()
            }

            notifyConfirmButton()
        },
                sharedPreferences = sharedPreferences)
    }

    /**
     * Each button's inputType id is the key that makeButtonFull and makeButtonEmpty pass to
     * getPosition. The titles need requireContext, so this must first be read while the fragment
     * is attached.
     */
    private val bottomButtons by lazy {
        val quenstionnaireButtons = listOf(
                ImageButtonItem(
                        inputType = QuestionnaireBottomButtonType.Comment,
                        title = TranslationUtil.getString(requireContext(), R.string.comment),
                        iconRes = R.drawable.ic_comment,
                        onClick = ::onMessageClicked
                ),
                ImageButtonItem(
                        inputType = QuestionnaireBottomButtonType.Severity,
                        title = TranslationUtil.getString(requireContext(), R.string.severity),
                        iconRes = R.drawable.ic_severity,
                        onClick = ::onSeverityClicked
                ),
                ImageButtonItem(
                        inputType = QuestionnaireBottomButtonType.Attachment,
                        title = TranslationUtil.getString(requireContext(), R.string.add_photo_or_video),
                        iconRes = R.drawable.ic_photos_card,
                        onClick = ::onAttachmentClicked
                )
        )
        quenstionnaireButtons
    }

    /**
     * Falls back to -1 when the argument or the whole bundle is missing.
     */
    private val questionnaireId: Long
        get() = arguments?.getLong("EXTRA_QUESTIONNAIRE_ID", -1) ?: -1

    private val questionId: Long
        get() = arguments?.getLong("EXTRA_QUESTION_ID", -1) ?: -1

    /**
     * When this is null, onConfirmClicked posts no fragment result.
     */
    private val requestKey: String?
        get() = arguments?.getString("request_key")


    private val subtitle: String?
        get() = arguments?.getString("subtitle")


    /**
     * Removes the attachments card and turns the attachment button back to inactive.
     */
    internal fun removePhotosItem() {
        removeItem(photosItem)
        makeButtonEmpty(QuestionnaireBottomButtonType.Attachment)
    }

    override fun getLayoutId(): Int = R.layout.fragment_add_question

    override fun showBottomNavigation(): Boolean = false

    /**
     * The presenter must be injected and attached before initUI asks it to load data.
     */
    override fun injectDependencies() {
        FacilityApplication.observableComponent
                .inject(this)

        presenter.attachView(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerViewButtons = view.findViewById(R.id.recycler_view_buttons)
        confirmButton = view.findViewById(R.id.confirm_button)

        attachmentsSubscribe()

        // Tapping any card opens the same action as its bottom button. Returning true marks the
        // click as consumed.
        adapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is QuestionHeaderItem -> {
                    onSeverityClicked()
                }
                is QuestionCommentItem -> {
                    onMessageClicked()
                }
                is QuestionFilesItem -> {
                    onAttachmentClicked()
                }
            }
            true
        }

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Waits on the data holder, then asks the presenter to load the answer for these ids. The
     * saved state is passed along, and onSaveInstanceState calls presenter.saveState.
     */
    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        initDisposable = AnsweredQuestionnairesDataHolder.editQuestionFragmentSubscribe {
            presenter.getQuestionAnswerData(questionnaireId, questionId, savedInstanceState)
        }
    }

    override fun invalidateToolbarTitle() {
        (this.activity as? BaseActivity)?.let { activity ->
            activity.setTitle(TranslationUtil.getString(activity, R.string.issue_details))

            // With a subtitle of "Kitchen", the toolbar shows "Kitchen - " followed by the
            // translated questions label. Without one, it shows only the label.
            subtitle?.apply {
                activity.setSubtitle(this + " - " + TranslationUtil.getString(activity, R.string.questions))
            } ?: run {
                activity.setSubtitle(TranslationUtil.getString(activity, R.string.questions))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.checkFileUris()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState()
    }

    /**
     * Dispose the subscription first, then drop the view references so the destroyed view is not
     * retained.
     */
    override fun onDestroyView() {
        initDisposable?.dispose()
        initDisposable = null

        recyclerView = null
        recyclerViewButtons = null
        confirmButton = null
        super.onDestroyView()
    }

    /**
     * When the item is absent, it is appended, the list is re-sorted by sortOrder and the result
     * is diffed into the adapter, so each card always lands in its fixed slot. For example, if the
     * comment's sortOrder lies between the header's and the photos', it is inserted between them.
     * When the item is present and notifyOnly is true, it is only rebound. With false nothing is
     * redrawn, which notifyCommentItem uses for edits coming from the comment card itself.
     */
    private fun addOrChangeItem(item: AbstractSortableItem<out RecyclerView.ViewHolder>, notifyOnly: Boolean = true) {
        val index = adapter.adapterItems.indexOf(item)
        if (index < 0) {
            val sorted = adapter.adapterItems
                    .plus(item)
                    .sortedBy { it.sortOrder }
            FastAdapterDiffUtil.set(adapter.itemAdapter, sorted)
        } else if (index >= 0 && notifyOnly) {
            adapter.notifyAdapterItemChanged(index)
        }
    }

    /**
     * Does nothing when the item is not shown.
     */
    private fun removeItem(item: AbstractSortableItem<out RecyclerView.ViewHolder>) {
        val index = adapter.adapterItems.indexOf(item)
        if (index >= 0) {
            val items = adapter
                    .adapterItems
                    .filter { it != item }
            FastAdapterDiffUtil.set(adapter.itemAdapter, items)
        }
    }

    /**
     * PREDEFINED questions open a dialog listing the question's response set items, and the pick
     * returns through onResponseChanged. CHECKBOX questions toggle in place without a dialog. Any
     * other input type does nothing.
     */
    internal fun onResponseClicked() {
        hideKeyboard()
        when (presenter.question.getKeyInputType()) {
            KeyInputType.PREDEFINED -> {
                // Showing a dialog after the state is saved would make the FragmentManager throw,
                // so the case is logged to Crashlytics instead.
                if (!isStateSaved) {
                    val args = QuestionResponseDialog.generateArgs(presenter.question.questionnaireId, presenter.question.id, presenter.question.getResponseSetItems())
                    // The dialog found by tag is reused, and the isAdded check keeps a quick
                    // double tap from showing it twice.
                    var fragment = childFragmentManager.findFragmentByTag("question_response_dialog") as? DialogFragment
                    if (fragment == null) {
                        fragment = QuestionResponseDialog()
                    }
                    if (!fragment.isAdded) {
                        fragment.arguments = args
                        fragment.show(childFragmentManager, "question_response_dialog")
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
                }
            }
            KeyInputType.CHECKBOX -> {
                presenter.answer
                        .toggleCheckbox()
                addOrChangeItem(questionHeaderItem)

                // The severity button counts as active when either the severity or the chosen
                // response differs from the original. The same test appears in onSeverityChanged,
                // onResponseChanged and showInitialItems.
                refreshBottomButton(QuestionnaireBottomButtonType.Severity, presenter.answer.severity != presenter.answerOriginal.severity ||
                        presenter.answer?.responseSetItem != presenter.answerOriginal.responseSetItem)

                notifyConfirmButton()
            }
            else -> Unit
        }
    }

    /**
     * Uses the same tag lookup, isAdded guard and saved-state logging as the response dialog, but
     * passes no arguments.
     */
    internal fun onSeverityClicked() {
        hideKeyboard()
        if (!isStateSaved) {
            var fragment = childFragmentManager.findFragmentByTag("question_severity_dialog") as? DialogFragment
            if (fragment == null) {
                fragment = QuestionSeverityDialog()
            }
            if (!fragment.isAdded) {
                fragment.arguments = null
                fragment.show(childFragmentManager, "question_severity_dialog")
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
        }
    }

    internal fun onAttachmentClicked() {
        hideKeyboard()
        invokeMediaDialog()
    }

    /**
     * Adds the comment card if needed and scrolls to it. The diff is applied synchronously, so the
     * position is already valid. The 200 ms delay lets the new card be laid out before it takes
     * focus.
     */
    internal fun onMessageClicked() {
        hideKeyboard()

        addOrChangeItem(questionCommentItem)
        notifyConfirmButton()
        recyclerView?.scrollToPosition(adapter.getAdapterPosition(questionCommentItem))

        recyclerView?.postDelayed({
            questionCommentItem.focusAndShowKeyboard()
        }, 200)
    }

    /**
     * Stores only the severity id on the answer, then refreshes the header, the severity button
     * and the confirm button.
     */
    override fun onSeverityChanged(severity: Question.Companion.Severity) {
        presenter.answer.severity = severity.id
        addOrChangeItem(questionHeaderItem)
        refreshBottomButton(QuestionnaireBottomButtonType.Severity, presenter.answer.severity != presenter.answerOriginal.severity ||
                presenter.answer?.responseSetItem != presenter.answerOriginal.responseSetItem)
        notifyConfirmButton()
    }

    override fun onResponseChanged(questionnaireId: Long, questionId: Long, response: QuestionnaireResponseSetItem) {
        // Refreshes the same pieces as onSeverityChanged, this time after setting the chosen
        // response on the answer.
        presenter.answer.setResponse(response)
        addOrChangeItem(questionHeaderItem)
        refreshBottomButton(QuestionnaireBottomButtonType.Severity, presenter.answer.severity != presenter.answerOriginal.severity ||
                presenter.answer?.responseSetItem != presenter.answerOriginal.responseSetItem)
        notifyConfirmButton()
    }

    internal fun onSpeechClicked() {
        hideKeyboard()
        invokeVoiceInputDialog()
    }

    /**
     * Writes the answer and both trash lists into the shared holder, then reports the ids under
     * requestKey, if one is set. It then goes back, which closes this screen.
     */
    private fun onConfirmClicked() {
        hideKeyboard()
        AnsweredQuestionnairesDataHolder.apply {
            setAnswer(questionnaireId, questionId, presenter.answer)
            addFilesToTrash(presenter.getTrashFiles())
            addFileRequestsToTrash(presenter.getTrashFileRequests())
        }
        requestKey?.let {
            setFragmentResult(it, Bundle().also { bundle ->
                bundle.putParcelable("EXTRA_RESULT_PARAMS", ResultParams(questionnaireId, questionId))
            })
        }
        (activity as? ComponentActivity)?.onBackPressed()
    }

    /**
     * makeRealValue is true here, so the comment card is rebound and shows the dictated text.
     */
    override fun onVoiceInput(text: String) {
        notifyCommentItem(text, true)
        recyclerView?.scrollToPosition(adapter.getAdapterPosition(questionCommentItem))
    }

    /**
     * Each picked URI becomes a local photo on the answer. The card, the button and the confirm
     * button change only when at least one URI arrived.
     */
    override fun onAttachmentsAdded(uris: List<Uri>) {
        uris.forEach { uri ->
            presenter.answer.photoFiles
                    .add(PhotoFile.Local(uri))
        }

        if (uris.isNotEmpty()) {
            makeButtonFull(QuestionnaireBottomButtonType.Attachment)
            addOrChangeItem(photosItem)
            notifyConfirmButton()
        }
    }

    /**
     * The header is always shown. The comment card appears only when the comment is not blank. The
     * attachments card appears when there are photos or pending upload requests. The bottom
     * buttons are set from the same conditions, so their states match the cards shown.
     */
    override fun showInitialItems() {
        val items = mutableListOf<AbstractSortableItem<out RecyclerView.ViewHolder>>(questionHeaderItem)

        presenter.answer?.comment?.let { comment ->
            if (comment.isNotBlank()) {
                items.add(questionCommentItem)
            }
        }

        if (presenter.answer.photoFiles.isEmpty()) {
            if (presenter.fileRequestList.isNotEmpty()) {
                items.add(photosItem)
            }
        } else {
            items.add(photosItem)
        }

        val sortedItems = items.sortedBy { it.sortOrder }

        adapter.set(sortedItems)
        recyclerView?.adapter = adapter

        adapterButtons.set(bottomButtons.sortedBy { it.sortOrder })
        recyclerViewButtons?.adapter = adapterButtons

        refreshBottomButton(QuestionnaireBottomButtonType.Severity, presenter.answer.severity != presenter.answerOriginal.severity ||
                presenter.answer?.responseSetItem != presenter.answerOriginal.responseSetItem)

        refreshBottomButton(QuestionnaireBottomButtonType.Comment, presenter.answer.comment?.isNotBlank() ?: false)
        refreshBottomButton(QuestionnaireBottomButtonType.Attachment, presenter.answer.photoFiles.isNotEmpty() || presenter.fileRequestList.isNotEmpty())
        notifyConfirmButton()
    }

    /**
     * Null or blank text is stored as null. For example, "   " clears the comment. The comment
     * button tests for null, so it depends on this normalisation. The card is rebound only when
     * makeRealValue is true.
     */
    private fun notifyCommentItem(text: String?, makeRealValue: Boolean = false) {
        if (text == null || text.isBlank()) {
            presenter.answer.comment = null

            (activity as? BaseActivity)?.apply {
                hideKeyboard()
            }
        } else {
            presenter.answer.comment = text
        }

        addOrChangeItem(questionCommentItem, makeRealValue)
        refreshBottomButton(QuestionnaireBottomButtonType.Comment, presenter.answer.comment != null)
        notifyConfirmButton()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    /**
     * The listener is reset on every call. The button is visible when the answer differs from the
     * original, or when any upload request has been trashed, even if the answer itself matches.
     */
    internal fun notifyConfirmButton() {

        confirmButton?.setOnClickListener {
            onConfirmClicked()
        }

        confirmButton?.showIf { presenter.answer.dataChanges(presenter.answerOriginal).hasChange() || presenter.getTrashFileRequests().isNotEmpty() }
    }

    /**
     * Each button rebinds with a payload instead of being rebuilt.
     */
    private fun refreshBottomButton(type: QuestionnaireBottomButtonType, active: Boolean) {
        if (active) {
            makeButtonFull(type)
        } else {
            makeButtonEmpty(type)
        }
    }

    private fun makeButtonFull(type: QuestionnaireBottomButtonType) {
        // getPosition returns a negative index when no button carries this id, for example before
        // showInitialItems has filled the buttons, and then nothing is notified.
        val index = adapterButtons.getPosition(type.id)
        if (index >= 0) {
            adapterButtons.notifyAdapterItemChanged(index, ImageButtonItem.ITEM_STATE_ACTIVE)
        }
    }

    private fun makeButtonEmpty(type: QuestionnaireBottomButtonType) {
        val index = adapterButtons.getPosition(type.id)
        if (index >= 0) {
            adapterButtons.notifyAdapterItemChanged(index, "STATE_INACTIVE")
        }
    }

    /**
     * The ids handed back to the caller as a fragment result under "EXTRA_RESULT_PARAMS".
     */
    class ResultParams(val questionnaireId: Long, val questionId: Long) : Parcelable {
        /**
         * Reads the two longs in the same order writeToParcel writes them. Swapping either order
         * would swap the two ids.
         */
        constructor(source: Parcel) : this(
                source.readLong(),
                source.readLong()
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeLong(questionnaireId)
            writeLong(questionId)
        }

        override fun equals(other: Any?): Boolean = when {
            this === other -> true
            other is ResultParams ->
                questionnaireId == other.questionnaireId &&
                        questionId == other.questionId
            else -> false
        }

        /**
         * Combines the two ids with the usual multiplier of 31, consistent with equals.
         */
        override fun hashCode(): Int {
            var result = questionnaireId.hashCode()
            result = 31 * result + questionId.hashCode()
            return result
        }

        override fun toString(): String {
            return "ResultParams(questionnaireId=$questionnaireId, questionId=$questionId)"
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ResultParams> = object : Parcelable.Creator<ResultParams> {
                override fun createFromParcel(source: Parcel): ResultParams {
                    return ResultParams(source)
                }

                override fun newArray(size: Int): Array<ResultParams?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    companion object {

        /**
         * Packs the ids, request key, title and subtitle into the arguments. The tag includes the
         * questionnaire id, so questionnaire 42 gives "add_questionnaire_question42".
         */
        fun show(fragment: BaseFragment, questionnaireId: Long, questionId: Long, requestKey: String?, title: String?, subtitle: String?) {
            val args = Bundle().apply {
                putLong("EXTRA_QUESTIONNAIRE_ID", questionnaireId)
                putLong("EXTRA_QUESTION_ID", questionId)
                putString("request_key", requestKey)
                putString("title", title)
                putString("subtitle", subtitle)
            }
            fragment.showFragment(AddQuestionFragment(), "add_questionnaire_question" + questionnaireId,
                    true, args)
        }

    }

}
