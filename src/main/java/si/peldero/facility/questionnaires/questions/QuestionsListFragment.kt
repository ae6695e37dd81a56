/*
 * Shows a questionnaire's questions and meta fields so a new answer can be filled in or an
 * existing one edited, with the shared answer state held in AnsweredQuestionnairesDataHolder.
 * Adapter clicks go to suspend handlers run on the fragment's own dispatcher, which read or change
 * holder entries and then switch to the main thread to refresh one adapter item and re-evaluate
 * the confirm button. The presenter fills the adapter through showAnswersQuestionnaires, and
 * confirming hands the holder's answers back to it. Results from AddQuestionFragment arrive as a
 * fragment result, pass through a relay and are applied only once data has been shown. Leaving
 * with unconfirmed work raises a yes/no dialog whose answer either confirms or discards local
 * files before the requested navigation runs.
 */
package si.peldero.facility.questionnaires.questions

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TimePicker
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import androidx.fragment.app.setFragmentResultListener

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.disposables.Disposable

import java.util.Calendar

import javax.inject.Inject

import kotlinx.coroutines.ExecutorCoroutineDispatcher

import si.peldero.common.models.AnsweredMeta
import si.peldero.common.models.Bind
import si.peldero.common.models.QuestionnaireResponseSetItem
import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.models.common.KeyInputType
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.BaseUIActivity
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.drawer.MenuItem
import si.peldero.facility.main.MainActivity
import si.peldero.facility.questionnaires.add.question.AddQuestionFragment
import si.peldero.facility.questionnaires.add.question.dialog.response.QuestionResponseDialog
import si.peldero.facility.searchview.MaterialSearchView
import si.peldero.facility.util.showFragment
import si.peldero.facility.util.showYesNoDialog
import si.peldero.network.QuestionnaireQuestionsContract
import si.peldero.network.upload.FileRequestData

/**
 * Acts as the presenter's view, the adapter's click listener, the response dialog's listener and
 * the search view listener, so every callback lands in this one class.
 */
class QuestionsListFragment : FlexListFragment(), QuestionnaireQuestionsContract.View,
    QuestionnaireQuestionsAdapter.OnClickListener, QuestionResponseDialog.ClickListener,
    MaterialSearchView.SearchViewListener {

    /**
     * Set by injectDependencies and attached there, so it must not be read before injection has
     * run.
     */
    @Inject
    lateinit var presenter: QuestionnaireQuestionsPresenter

    /**
     * The adapter is created with the fragment, but its file lambda reads presenter lazily, at
     * call time, so it only needs injection to have happened before the adapter asks for files.
     */
    override val adapter: QuestionnaireQuestionsAdapter = QuestionnaireQuestionsAdapter(
        onClickListener = this,
        getMetaValue = AdapterText,
        // Files bound to the question either by the local answered id or by the Firestore document id
        fileRequestDataListener = { key, answeredId, questionId ->
            presenter.getFileRequestData(key).filter {
                (it.bindPart as? Bind.Questionnaire)?.bindIds?.any {
                    it.questionnaireAnsweredId == answeredId.toString()
                            && it.questionId == questionId.toString()
                } == true
                        || (it.bindPart as? Bind.Questionnaire)?.bindFirestoreIds?.any {
                    it.questionnaireAnsweredId == key
                            && it.questionId == questionId.toString()
                } == true
            }
        }
    )

    /**
     * Asks the list base class to show its loading text while data is fetched.
     */
    override val showLoadingText: Boolean = true

    /**
     * The document id decides between create and edit mode: null means a new answer, which changes
     * the subtitle, the confirm path and whether leaving always prompts.
     */
    val questionnaireAnsweredDocumentId: String?
        get() = arguments?.getString("answeredQuestionnaireDocumentId")

    /**
     * Falls back to -1 both when the argument is missing and when there are no arguments at all.
     */
    val questionnaireId: Long
        get() = arguments?.getLong("questionnaireId", -1L) ?: -1L

    private val toolbarTitle: String?
        get() = arguments?.getString("title")

    private val subtitle: String?
        get() = arguments?.getString("subtitle")

    /**
     * The companion show stores -1 for a null id, and this getter turns that -1 back into null, so
     * a null passed in comes back as null.
     */
    private val referenceId: Long?
        get() = arguments?.getLong("referenceId", -1L)?.takeIf { it != -1L }


    /**
     * Held only between onViewCreated and onDestroyView; all uses go through safe calls because it
     * is null outside that span.
     */
    var confirmButton: Button? = null
    /**
     * Becomes true once confirm has run, and from then on handleBackPress no longer asks about a
     * draft.
     */
    private var isConfirmed: Boolean = false

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * Keeps the data holder subscription that wraps the initial load, so onDestroyView can dispose
     * it together with the view.
     */
    private var initDisposable: Disposable? = null
    /**
     * All suspend handlers and both picker callbacks launch on this dispatcher, so changes to
     * holder entries are not made on the main thread; onDestroy closes it.
     */
    val dispatcher: ExecutorCoroutineDispatcher = newSingleThreadDispatcher()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        confirmButton = view.findViewById<Button>(R.id.action_button)
        // A result from AddQuestionFragment is pushed into the relay rather than applied at once;
        // the relay keeps the latest value, so a result that arrives before the list is loaded is
        // still applied when editQuestionSubscribe subscribes.
        setFragmentResultListener("EDIT_QUESTION_REQUEST_KEY") { requestKey: String, bundle: Bundle ->
            if (requestKey == "EDIT_QUESTION_REQUEST_KEY") {
                bundle.getParcelable<AddQuestionFragment.ResultParams>("EXTRA_RESULT_PARAMS")
                    ?.let { resultParams ->
                        editQuestionRelay.accept(resultParams)
                    }
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        (activity as? BaseUIActivity)?.setSearchListener(this)
        // The presenter load runs inside the holder subscription, and both ids are passed, local
        // answered id and document id, so the presenter can pick whichever one is present;
        // savedInstanceState is forwarded so the adapter can restore its state.
        initDisposable = AnsweredQuestionnairesDataHolder.questionsListFragmentSubscribe {
            presenter.getAnsweredQuestionnaire(
                questionnaireId = questionnaireId,
                archivedQuestionnaireId = questionnaireAnsweredId,
                answeredQuestionnaireId = questionnaireAnsweredDocumentId,
                scheduleId = referenceId,
                savedInstanceState = savedInstanceState
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the holder's in-memory answers to shared preferences together with the fragment's
        // saved state.
        AnsweredQuestionnairesDataHolder.saveState(sharedPreferences)
    }

    override fun onDestroyView() {
        initDisposable?.dispose()
        initDisposable = null
        // Dropped with the view so the fragment does not hold the destroyed layout's button.
        confirmButton = null
        super.onDestroyView()
    }

    /**
     * Subtitle is "<subtitle> - <add or edit> <questions>", or just "<add or edit> <questions>"
     * when no subtitle argument was given; the edit word is used whenever a document id exists.
     */
    override fun invalidateToolbarTitle() {
        (activity as? BaseActivity)?.let {
            it.setTitle(toolbarTitle)

            val subtitle = subtitle

            val addEditString =
                "${if (questionnaireAnsweredDocumentId == null) {
                    TranslationUtil.getString(it, R.string.add)
                } else {
                    TranslationUtil.getString(it, R.string.edit)
                }} ${TranslationUtil.getString(it, R.string.questions)}"

            if (subtitle != null) {
                it.setSubtitle("$subtitle - $addEditString")
            } else {
                it.setSubtitle(addEditString)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.checkFileUris()
    }

    /**
     * Called by the presenter once the parent answer and its child answers are loaded; without a
     * context the adapter is left as it is.
     */
    override fun showAnswersQuestionnaires(
        parentQuestionnaire: Questionnaires,
        parentAnswered: QuestionnairesAnswered,
        childAnsweredList: List<Pair<Questionnaires, QuestionnairesAnswered>>,
        savedInstanceState: Bundle?
    ) {
        context?.let {
            adapter.initData(
                context = it,
                parentQuestionnaire = parentQuestionnaire,
                parentAnswered = parentAnswered,
                childAnsweredList = childAnsweredList,
                savedInstanceState = savedInstanceState
            )
        }
        // Subscribes only after the data has been shown, so replayed edit results always find
        // their adapter items.
        editQuestionSubscribe()
    }

    override fun showEmptyList() {
        adapter.initEmptyList()
    }

    /**
     * copyFromLastAnswer is false for the confirm button and true when the user chooses to save
     * from the leave dialog.
     */
    private fun onConfirmClicked(activity: Activity, copyFromLastAnswer: Boolean = false) {
        isConfirmed = true
        // Blocks a second tap while the save is in progress; the button is not made clickable
        // again here.
        confirmButton?.isClickable = false
        // A new answer saves every answered questionnaire in the holder, while an existing one
        // sends only the changed ones.
        if (questionnaireAnsweredDocumentId == null) {
            (activity.application as FacilityApplication).logAnalyticsEvent(
                analyticsAction = AnalyticsKeys.Action.CREATE,
                type = AnalyticsKeys.Type.QUESTIONNAIRE,
                subType = AnalyticsKeys.SubType.CONFIRM_BUTTON
            )
            presenter.saveNewAnsweredQuestionnaires(
                AnsweredQuestionnairesDataHolder.getAnsweredQuestionnaires(),
                copyFromLastAnswer
            )
        } else {
            (activity.application as FacilityApplication).logAnalyticsEvent(
                analyticsAction = AnalyticsKeys.Action.EDIT,
                type = AnalyticsKeys.Type.QUESTIONNAIRE,
                subType = AnalyticsKeys.SubType.CONFIRM_BUTTON
            )
            presenter.editAnsweredQuestionnaires(
                AnsweredQuestionnairesDataHolder.getChangedAnsweredQuestionnaires(),
                copyFromLastAnswer
            )
        }

        // After saving, each file request the holder reports back is removed from the presenter as
        // well.
        AnsweredQuestionnairesDataHolder.removeLocalFiles(activity) { fileRequests ->
            fileRequests.forEach { removeItem ->
                presenter.removeRequestData(removeItem)
            }
        }
    }

    /**
     * Logs the failure as non-fatal, shows a generic toast if attached, and refreshes the empty
     * message so the list does not stay on its loading state.
     */
    override fun showError(cause: Throwable) {
        recordNonFatalException(cause)
        context?.let { Toast.makeText(it, R.string.generic_system_error_msg, Toast.LENGTH_SHORT).show() }
        refreshEmptyMessage()
    }

    override suspend fun onAdapterDataChanged(
        oldCount: Int,
        data: List<FlexListAdapter.DataItem>
    ) {
        // An old count of one is passed on as zero, for example 1 becomes 0 while 5 stays 5; the
        // button check then runs on the new data.
        val previousCount = if (oldCount > 1) oldCount else 0
        super.onAdapterDataChanged(previousCount, data)
        notifyConfirmButton()
    }

    /**
     * While search is open the confirm button is forced hidden, and closing search re-evaluates it
     * against the full list.
     */
    override fun onSearchViewShown() {
        notifyConfirmButton(true)
    }

    override fun onSearchViewClosed() {
        notifyConfirmButton(false)
    }

    /**
     * Runs after onDestroyView, so the relay subscription, the presenter link and the dispatcher
     * outlive the view but not the fragment.
     */
    override fun onDestroy() {
        editQuestionDisposable?.dispose()
        editQuestionDisposable = null
        presenter.detachView()
        dispatcher.close()
        super.onDestroy()
    }

    /**
     * The default reads the activity's search state, so callers only pass isSearch when they
     * already know it, as the search callbacks do.
     */
    internal fun notifyConfirmButton(isSearch: Boolean = (activity as? BaseUIActivity)?.isSearchOpen() ?: false) {

        confirmButton?.apply {
            // Hidden while searching or when the adapter's initCount is exactly one.
            if (isSearch || adapter.initCount == 1) {
                visibility = View.GONE
            } else {
                var numberOfEnabled = 0
                var descriptionText = false
                val data = adapter.getData()

                // Counts enabled headers and notes whether any enabled question shows a displayed
                // response of the description type.
                data.forEach {
                    if (it is QuestionnaireFlexListAdapterData.Header && it.enabled == true) {
                        numberOfEnabled++
                    } else if (it is QuestionnaireFlexListAdapterData.QuestionData
                        && it.enabled
                        && it.responses.flatMap { it.responses.filter { it.displayed } }
                            .any { it.dataType == DataTypeDef.DESCRIPTION_ITEM }
                    ) {
                        descriptionText = true
                    }
                }

                // A question counts as answered only when it is not NA, has a non-blank answer,
                // and every extra field it declares (dose, administration date, daily event
                // period, date, time) is filled.
                val dataCount = data
                    .count {
                        val questionAnswer = (it as? QuestionnaireFlexListAdapterData.QuestionData)?.getAnswer()
                        questionAnswer != null
                            && !questionAnswer.isNa
                            && (!questionAnswer.hasDoseNumber || !questionAnswer.doseChecked.isNullOrBlank())
                            && (!questionAnswer.hasAdministrationDate || !questionAnswer.administrationDate.isNullOrBlank())
                            && (!questionAnswer.isDailyEvents || questionAnswer.answerEntries?.any { !it.timePeriod.isNullOrBlank() } == true)
                            && !questionAnswer.answer.isNullOrBlank()
                            && (!questionAnswer.hasDate || !questionAnswer.date.isNullOrBlank())
                            && (!questionAnswer.hasTime || !questionAnswer.time.isNullOrBlank())
                    }

                // Since && binds before ||, the button shows when a description is present and at
                // least one question is complete, or when every item is an enabled header or a
                // complete question; for example 1 enabled header plus 4 complete questions in a
                // 6-item list gives 5 ≠ 6 and hides the button unless a description is present.
                visibility =
                    if (descriptionText && dataCount > 0 || dataCount + numberOfEnabled == data.size) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }
        // The confirm click is wired only while there is something to save; otherwise the button
        // stays hidden.
        if (!NotifyConfirmButton(this, isSearch).invoke()) confirmButton?.visibility = View.GONE
    }

    /**
     * The draft prompt applies to a new answer, or to an existing one whose holder reports
     * changes, and only until confirm has run.
     */
    override fun handleBackPress(activity: BaseActivity, params: Bundle): Boolean {
        return if (!isConfirmed && (questionnaireAnsweredDocumentId == null || AnsweredQuestionnairesDataHolder.hasChanges())) {
            // A dialog cannot be committed after state is saved, so in that case the event is
            // recorded instead and back is still consumed.
            if (isStateSaved) {
                FirebaseCrashlytics.getInstance()
                    .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
            } else {
                val paramsBundle = Bundle().apply {
                    // The original back press bundle travels with the dialog so its answer can
                    // replay the same navigation.
                    putBundle("back_press_params", params)
                }
                childFragmentManager.showYesNoDialog(
                    tag = "save_questionnaire_draft_dialog",
                    titleRes = R.string.warning,
                    messageRes = R.string.questionnaire_save_draft,
                    extras = paramsBundle
                )
            }

            // Returning true stops the default back handling while the dialog decides.
            true
        } else {
            super.handleBackPress(activity, params)
        }
    }

    private var editQuestionDisposable: Disposable? = null

    /**
     * Holds the latest edit result from AddQuestionFragment, which is replayed to the subscription
     * started in editQuestionSubscribe.
     */
    private val editQuestionRelay: BehaviorRelay<AddQuestionFragment.ResultParams> = BehaviorRelay.create()

    /**
     * Refreshes a single meta row, then re-evaluates the confirm button once the adapter reports
     * completion.
     */
    fun updateAdapterMetaItem(questionnaireAnsweredId: Long, metaId: Long) {
        adapter.updateMetaItem(
            questionnaireId = questionnaireAnsweredId,
            metaId = metaId,
            onComplete = {
                notifyConfirmButton()
            }
        )
    }

    /**
     * Needs the activity as context, so nothing is refreshed while the fragment is detached.
     */
    fun updateAdapterQuestionItem(questionnaireAnsweredId: Long, questionId: Long) {
        activity?.let {
            adapter.updateQuestionItem(
                context = it,
                questionnaireId = questionnaireAnsweredId,
                questionId = questionId,
                // Refreshes the summary counts before the confirm button.
                onComplete = AdapterItemLambda(this, 0L, 0L)
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_flex_list_confirm
    }

    override fun showBottomNavigation(): Boolean = false

    /**
     * The click is dropped when there is no activity; otherwise the picker choice runs on the
     * dispatcher.
     */
    override fun onMetaClicked(questionnaireAnsweredId: Long, metaId: Long, inputType: KeyInputType) {
        activity?.let { fragmentActivity ->
            launchOn(dispatcher) {
                onMetaClickedSuspend(fragmentActivity, questionnaireAnsweredId, metaId, inputType)
            }
        }
    }

    /**
     * The action value is applied on the dispatcher, then the row is refreshed on the main thread.
     */
    override fun onMetaActionClicked(questionnaireAnsweredId: Long, metaId: Long, value: String) {
        launchOn(dispatcher) {
            applyMetaAction(questionnaireAnsweredId, metaId, value)
            withMainContext { updateAdapterMetaItem(questionnaireAnsweredId, metaId) }
        }
    }

    /**
     * The typed value is only stored; no row refresh or button update follows here.
     */
    override fun onMetaValueChanged(questionnaireAnsweredId: Long, metaId: Long, value: String) {
        launchOn(dispatcher) {
            setMetaValue(questionnaireAnsweredId, metaId, value)
        }
    }

    /**
     * The result comes back under EDIT_QUESTION_REQUEST_KEY, which is the key onViewCreated
     * listens on.
     */
    override fun onQuestionClicked(questionnaireId: Long, questionId: Long) {
        AddQuestionFragment.show(
            fragment = this@QuestionsListFragment,
            questionnaireId = questionnaireId,
            questionId = questionId,
            requestKey = "EDIT_QUESTION_REQUEST_KEY",
            title = toolbarTitle,
            subtitle = subtitle
        )
    }

    /**
     * Which interaction follows depends on the question's input type, decided in
     * onQuestionResponseClickedSuspend.
     */
    override fun onQuestionResponseClicked(
        questionnaireAnsweredId: Long,
        questionId: Long
    ) {
        launchOn(dispatcher) {
            onQuestionResponseClickedSuspend(questionnaireAnsweredId, questionId)
        }
    }

    /**
     * The confirm button is re-evaluated after the response is stored, since a new response can
     * complete a question.
     */
    override fun onResponseChanged(
        questionnaireAnsweredId: Long,
        questionnaireResponseId: Long,
        response: QuestionnaireResponseSetItem
    ) {
        launchOn(dispatcher) {
            onResponseChangedSuspend(questionnaireAnsweredId, questionnaireResponseId, response)
            withMainContext { notifyConfirmButton() }
        }
    }

    /**
     * Only the draft dialog with its bundle is handled; any other option, such as dismissal,
     * leaves the screen as it is.
     */
    override fun onMessageDialogResult(
        tag: String,
        option: FlexMessageDialog.Option,
        params: Bundle?,
        result: Bundle
    ) {
        if (tag == "save_questionnaire_draft_dialog" && params != null) {
            params.getBundle("back_press_params")?.let { backParams ->
                when (option) {
                    FlexMessageDialog.Option.YES -> {
                        activity?.let {
                            // YES confirms with copyFromLastAnswer set to true and then carries
                            // out the pending navigation.
                            onConfirmClicked(it, true)
                            invokeBackPressParams(backParams)
                        }
                    }
                    FlexMessageDialog.Option.NO -> {
                        context?.let {
                            // NO discards local files, removing each reported file request from
                            // the presenter, and then navigates without saving.
                            AnsweredQuestionnairesDataHolder.removeLocalFiles(it, MessageDialogResult(backParams, this, option))
                            invokeBackPressParams(backParams)
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Replays the navigation that was interrupted by the draft dialog.
     */
    private fun invokeBackPressParams(params: Bundle) {
        val menuItem = params.getSerializable("invoke_bottom_menu") as? MenuItem
        val invokeBackButton = params.getBoolean("invoke_back_button", false)

        // The back button flag takes precedence over a bottom menu item; when neither is set
        // nothing happens.
        when {
            invokeBackButton -> {
                parentFragmentManager.popBackStack()
            }
            menuItem != null -> {
                (activity as? MainActivity)?.let {
                    it.invokeBottomNavigation(menuItem)
                }
            }
        }
    }

    /**
     * Starts from the meta's calendar or the current time; the dialog is built on the main thread
     * because it is a view.
     */
    suspend fun showDateDialog(
        context: Context,
        meta: AnsweredMeta,
        callback: suspend () -> Unit,
    ) {
        val selectedDate = meta.calendar ?: Calendar.getInstance()

        withMainContext {
            DateDialogCoroutine(this@QuestionsListFragment, context, selectedDate, meta, callback).show()
        }
    }

    suspend fun showTimeDialog(
        context: Context,
        meta: AnsweredMeta,
        callback: suspend () -> Unit,
    ) {
        val selectedDate = meta.calendar ?: Calendar.getInstance()

        withMainContext {
            TimeDialogCoroutine(this@QuestionsListFragment, context, selectedDate, meta, callback).show()
        }
    }

    /**
     * Each relay value refreshes the edited question's row.
     */
    private fun editQuestionSubscribe() {
        editQuestionDisposable = editQuestionRelay
            .subscribe {
                updateAdapterQuestionItem(it.questionnaireId, it.questionId)
            }
    }

    /**
     * -1 means no archived answer id; the companion show writes -1 for null.
     */
    private val questionnaireAnsweredId: Long?
        get() = arguments?.getLong("answeredQuestionnaireId", -1L)?.takeIf { it != -1L }

    /**
     * Supplies the adapter's meta text from the holder; a missing meta gives null.
     */
    private object AdapterText : (Long, Long) -> String? {
        override fun invoke(questionnaireId: Long, metaId: Long): String? {
            val current = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireId, metaId)
            return current?.displayText
        }
    }

    /**
     * Only text and number metas take an action value; other types, and metas missing from the
     * holder, are ignored.
     */
    private suspend fun applyMetaAction(questionnaireId: Long, metaId: Long, value: String) {
        val answeredMeta = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireId, metaId) ?: return
        when(answeredMeta.inputType) {
            KeyInputType.TEXT_SINGLE,
            KeyInputType.TEXT_MULTI,
            KeyInputType.NUMBER ->  {
                answeredMeta.value = value
                withMainContext { updateAdapterMetaItem(questionnaireId, metaId) }
            }
            else -> Unit
        }
    }

    /**
     * Removes each discarded file request from the presenter; the bundle and option arguments are
     * not read.
     */
    private class MessageDialogResult(bundle: Bundle, private val fragment: QuestionsListFragment, option: FlexMessageDialog.Option) : (List<FileRequestData>) -> Unit {
        override fun invoke(value: List<FileRequestData>) {
            value.forEach { fragment.presenter.removeRequestData(it) }
        }
    }

    /**
     * Decides whether confirming is allowed and wires or clears the button's click listener to
     * match, returning that decision to notifyConfirmButton.
     */
    private class NotifyConfirmButton(
        private val fragment: QuestionsListFragment,
        private val isSearchOpen: Boolean
    ) : () -> Boolean {
        override fun invoke(): Boolean {
            // Without an answered document confirming is always allowed; an existing one needs a draft, changes or pending file removals.
            val canMutateData = !isSearchOpen && fragment.questionnaireAnsweredDocumentId?.let {
                AnsweredQuestionnairesDataHolder.run {
                    isDraft() || hasChanges() || fileRequestTrash.isNotEmpty()
                }
            } ?: true

            // A click confirms and then pops this fragment off the back stack.
            if (canMutateData) fragment.confirmButton?.setOnClickListener { fragment.activity?.let { fragment.onConfirmClicked(it); fragment.parentFragmentManager.popBackStack() } }
            else fragment.confirmButton?.setOnClickListener(null)

            return canMutateData
        }
    }

    /**
     * Called when an answered meta item is clicked.
     *
     * Opens a picker dialog for the meta value, chosen by the meta input type:
     *      - Date (date picker dialog)
     *      - Time (time picker dialog)
     *      - Datetime (date picker dialog, then time picker dialog)
     * Other input types are ignored.
     *
     * @param context the activity that hosts the fragment.
     * @param questionnaireId unique questionnaire answer instance id.
     * @param metaId unique meta id.
     * @param inputType input type of the meta.
     */
    internal suspend fun onMetaClickedSuspend(
        context: FragmentActivity,
        questionnaireId: Long,
        metaId: Long,
        inputType: KeyInputType
    ) {
        // A meta missing from the holder means no dialog is shown.
        val answeredMeta = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireId, metaId) ?: return

        when (inputType) {
            KeyInputType.DATE -> showDateDialog(context, answeredMeta) {
                updateAdapterMetaItem(questionnaireId, metaId)
            }
            KeyInputType.TIME -> showTimeDialog(context, answeredMeta) {
                updateAdapterMetaItem(questionnaireId, metaId)
            }
            // For date and time, the time dialog opens from the date dialog's callback, so a
            // refresh happens only after both are set.
            KeyInputType.DATETIME -> showDateDialog(context, answeredMeta) {
                showTimeDialog(context, answeredMeta) {
                    updateAdapterMetaItem(questionnaireId, metaId)
                }
            }
            else -> Unit
        }
    }

    /**
     * Called when the value of an answered meta is changed.
     *
     * The value is stored on the answered meta only for input types that take a typed value.
     */
    internal suspend fun setMetaValue(
        questionnaireId: Long,
        metaId: Long,
        value: String
    ) {
        // Metas missing from the holder are ignored.
        val answeredMeta = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireId, metaId) ?: return

        when (answeredMeta.inputType) {
            KeyInputType.TEXT_SINGLE,
            KeyInputType.TEXT_MULTI,
            KeyInputType.NUMBER -> {
                answeredMeta.value = value
            }
            else -> Unit
        }
    }

    /**
     * Called when an inspection question is clicked.
     *
     * Interaction depends on the question input type:
     *      - Predefined (opens the response dialog)
     *      - Checkbox (toggles the answer checkbox)
     *
     * @param questionnaireId unique questionnaire answer instance id.
     * @param questionId unique question id.
     */
    internal suspend fun onQuestionResponseClickedSuspend(
        questionnaireId: Long,
        questionId: Long
    ) {
        // A question missing from the holder makes the click a no-op.
        val question = AnsweredQuestionnairesDataHolder.getQuestion(questionnaireId, questionId) ?: return

        when (question.getKeyInputType()) {
            KeyInputType.PREDEFINED -> withMainContext {
                val fragment = this@QuestionsListFragment
                val fragmentManager = fragment.childFragmentManager

                // Showing a dialog after state is saved would fail, so the event is recorded
                // instead.
                if (!fragment.isStateSaved) {
                    val args = QuestionResponseDialog.generateArgs(question.questionnaireId, question.id, question.getResponseSetItems())
                    val dialog = fragmentManager.findFragmentByTag("question_response_dialog") as? DialogFragment
                        ?: QuestionResponseDialog()

                    // An existing dialog with the same tag is reused and not shown again while it
                    // is added, so repeated taps do not stack dialogs.
                    if (!dialog.isAdded) {
                        dialog.arguments = args
                        dialog.show(fragmentManager, "question_response_dialog")
                    }
                } else {
                    FirebaseCrashlytics.getInstance()
                        .recordException(Throwable("Can not show dialog. Fragment state is saved. $fragment"))
                }
            }
            KeyInputType.CHECKBOX -> {
                // The toggle happens on the dispatcher and the row is refreshed on the main thread
                // afterwards.
                val answer = AnsweredQuestionnairesDataHolder.getAnswer(questionnaireId, questionId) ?: return
                answer.toggleCheckbox()
                withMainContext { updateAdapterQuestionItem(questionnaireId, questionId) }
            }
            else -> Unit
        }
    }

    /**
     * Called when question response is changed.
     */
    internal suspend fun onResponseChangedSuspend(
        questionnaireId: Long,
        questionId: Long,
        response: QuestionnaireResponseSetItem
    ) {
        // With no stored answer, the response is discarded and nothing refreshes.
        AnsweredQuestionnairesDataHolder.getAnswer(questionnaireId, questionId)?.let {
            // The response is stored before the refresh so the row reads the new value.
            it.setResponse(response)
            withMainContext { updateAdapterQuestionItem(questionnaireId, questionId) }
        }
    }

    private suspend fun refreshMetaItem(questionnaireId: Long, metaId: Long) {
        updateAdapterMetaItem(questionnaireId, metaId)
    }

    private suspend fun refreshMetaItemCopy(questionnaireId: Long, metaId: Long) {
        updateAdapterMetaItem(questionnaireId, metaId)
    }

    /**
     * Runs the confirm callback of the date dialog, if one is set.
     */
    internal suspend fun continueShowDateTimeDialog(onConfirm: (suspend () -> Unit)?) {
        onConfirm?.invoke()
    }

    private suspend fun showMetaTime(context: FragmentActivity, answeredMeta: AnsweredMeta, questionnaireId: Long, metaId: Long) {
        updateAdapterMetaItem(questionnaireId, metaId)
        showTimeDialog(context, answeredMeta) {
            updateAdapterMetaItem(questionnaireId, metaId)
        }
    }

    /**
     * Concurrent logic for datepicker dialog used in questions list
     */
    private class DateDialogCoroutine(
        private val fragment: QuestionsListFragment,
        private val context: Context,
        private val calendarDate: Calendar,
        private val answeredMeta: AnsweredMeta,
        private val onConfirm: (suspend () -> Unit)?
    ) {
        /**
         * Opens on the calendar's current date.
         */
        fun show() {
            DatePickerDialog(
                context,
                object: DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        // The chosen fields are set on the given calendar off the main thread,
                        // then handed to the meta, and only then the callback runs on the main
                        // thread.
                        fragment.dispatcher.launchOn {
                            calendarDate.set(Calendar.YEAR, year)
                            // DatePicker months are zero-based, as Calendar.MONTH is, so the value
                            // is stored unchanged.
                            calendarDate.set(Calendar.MONTH, monthOfYear)
                            calendarDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                            answeredMeta.setCalendar(calendarDate)

                            withMainContext { onConfirm?.invoke() }
                        }
                    }

                },
                calendarDate.get(Calendar.YEAR),
                calendarDate.get(Calendar.MONTH),
                calendarDate.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    private class TimeDialogCoroutine(
        private val fragment: QuestionsListFragment,
        private val context: Context,
        private val calendarTime: Calendar,
        private val answeredMeta: AnsweredMeta,
        private val onConfirm: (suspend () -> Unit)?
    ) {
        fun show() {
            // Shown in 24-hour mode and opened at the calendar's current hour and minute.
            TimePickerDialog(
                context,
                object: TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                        // Only hour and minute are changed, so a date chosen earlier on the same
                        // calendar is kept.
                        fragment.dispatcher.launchOn {
                            calendarTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            calendarTime.set(Calendar.MINUTE, minute)

                            answeredMeta.setCalendar(calendarTime)
                            withMainContext { onConfirm?.invoke() }
                        }
                    }
                },
                calendarTime.get(Calendar.HOUR_OF_DAY),
                calendarTime.get(Calendar.MINUTE),
                true
            ).show()
        }
    }

    companion object {

        /**
         * Builds the arguments this fragment's getters read and shows it on the back stack.
         */
        fun show(
            fragment: BaseFragment,
            questionnaireId: Long,
            referenceId: Long? = null,
            questionnaireAnsweredId: Long? = null,
            questionnaireAnsweredDocumentId: String? = null,
            toolbarTitle: String? = null,
            subtitle: String? = null
        ) {
            val parameters = Bundle()
            parameters.putLong("questionnaireId", questionnaireId)
            // Nullable ids are stored as -1 because a Bundle long cannot be null; the getters map
            // -1 back to null.
            parameters.putLong("referenceId", referenceId ?: -1L)
            parameters.putLong("answeredQuestionnaireId", questionnaireAnsweredId ?: -1L)
            parameters.putString("answeredQuestionnaireDocumentId", questionnaireAnsweredDocumentId)
            parameters.putString("title", toolbarTitle)
            parameters.putString("subtitle", subtitle)
            // The tag includes the questionnaire id, for example "questionnaire_questions_list42"
            // for questionnaire 42.
            fragment.showFragment(
                targetFragment = QuestionsListFragment(),
                fragmentTag = "questionnaire_questions_list$questionnaireId",
                addToBackStack = true,
                bundle = parameters
            )
        }
    }
}
