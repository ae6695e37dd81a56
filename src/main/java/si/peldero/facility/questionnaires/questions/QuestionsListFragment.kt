package si.peldero.facility.questionnaires.questions

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.Toast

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
import si.peldero.facility.util.showIf
import si.peldero.facility.util.showYesNoDialog
import si.peldero.network.QuestionnaireQuestionsContract

class QuestionsListFragment : FlexListFragment(), QuestionnaireQuestionsContract.View,
    QuestionnaireQuestionsAdapter.OnClickListener, QuestionResponseDialog.ClickListener,
    MaterialSearchView.SearchViewListener {

    @Inject
    lateinit var presenter: QuestionnaireQuestionsPresenter

    override val adapter: QuestionnaireQuestionsAdapter = QuestionnaireQuestionsAdapter(
        listener = this,
        adapterCallback = { },
        // Files bound to the question either by the local answered id or by the Firestore document id
        getImages = { key, answeredId, questionId ->
            presenter.getFileRequestData(key).filter {
                (it.bindPart as? Bind.Questionnaire)?.bindIds?.any {
                    // Ids are compared as strings. The question id must match under either
                    // binding.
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

    override val showLoadingText: Boolean = true

    val questionnaireAnsweredDocumentId: String?
        get() = arguments?.getString("answeredQuestionnaireDocumentId")

    /**
     * Returns -1 when the argument is missing or there are no arguments.
     */
    val questionnaireId: Long
        get() = arguments?.getLong("questionnaireId", -1L) ?: -1L

    private val toolbarTitle: String?
        get() = arguments?.getString("title")

    private val subtitle: String?
        get() = arguments?.getString("subtitle")

    /**
     * show() stores a null referenceId as -1, and this maps it back to null.
     */
    private val referenceId: Long?
        get() = arguments?.getLong("referenceId", -1L)?.takeIf { it != -1L }


    var confirmButton: Button? = null
    private var isConfirmed: Boolean = false

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    private var initDisposable: Disposable? = null
    val dispatcher: ExecutorCoroutineDispatcher = newSingleThreadDispatcher()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        confirmButton = view.findViewById<Button>(R.id.action_button)
        // This listener is registered before super.onViewCreated, so it is in place before the
        // base class sets up the view.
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
        // Loading waits for the data holder's subscription callback. The disposable is released in
        // onDestroyView.
        initDisposable = AnsweredQuestionnairesDataHolder.questionsListFragmentSubscribe {
            presenter.getAnsweredQuestionnaire(
                questionnaireId = questionnaireId,
                questionnaireAnsweredId = questionnaireAnsweredId,
                questionnaireAnsweredDocumentId = questionnaireAnsweredDocumentId,
                referenceId = referenceId,
                savedInstanceState = savedInstanceState
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The holder state goes to shared preferences together with the instance state, so answers
        // in progress can be restored.
        AnsweredQuestionnairesDataHolder.saveState(getSharedPreferences())
    }

    override fun onDestroyView() {
        initDisposable?.dispose()
        initDisposable = null
        // The button belongs to the destroyed view and must not be touched after this point.
        confirmButton = null
        super.onDestroyView()
    }

    override fun invalidateToolbarTitle() {
        (activity as? BaseActivity)?.let {
            it.setTitle(toolbarTitle)

            val subtitle = subtitle

            // This yields for example "Add Questions" for a new answer or "Edit Questions" with a
            // document id. A subtitle, when present, is prefixed with " - ".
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

    override fun showAnswersQuestionnaires(
        parentQuestionnaire: Questionnaires,
        parentAnswered: QuestionnairesAnswered,
        childAnsweredList: List<Pair<Questionnaires, QuestionnairesAnswered>>,
        savedInstanceState: Bundle?
    ) {
        // Without a context the adapter is left unfilled, but edit results are still subscribed.
        context?.let {
            adapter.initData(
                context = it,
                parentQuestionnaire = parentQuestionnaire,
                parentAnswered = parentAnswered,
                childAnsweredList = childAnsweredList,
                savedState = savedInstanceState
            )
        }
        editQuestionSubscribe()
    }

    override fun showEmptyList() {
        adapter.initEmptyList()
    }

    private fun onConfirmClicked(activity: Activity, copyFromLastAnswer: Boolean = false) {
        // Set first so handleBackPress stops prompting. The button is made unclickable to block a
        // second submit.
        isConfirmed = true
        confirmButton?.isClickable = false
        // Without a document id this is a new answer and the full holder list is saved. Otherwise
        // only changed questionnaires are sent as edits.
        if (questionnaireAnsweredDocumentId == null) {
            (activity.application as FacilityApplication).logAnalyticsEvent(
                action = AnalyticsKeys.Action.CREATE,
                type = AnalyticsKeys.Type.QUESTIONNAIRE,
                subType = AnalyticsKeys.SubType.CONFIRM_BUTTON
            )
            presenter.saveNewAnsweredQuestionnaires(
                AnsweredQuestionnairesDataHolder.answeredQuestionnaires,
                copyFromLastAnswer
            )
        } else {
            (activity.application as FacilityApplication).logAnalyticsEvent(
                action = AnalyticsKeys.Action.EDIT,
                type = AnalyticsKeys.Type.QUESTIONNAIRE,
                subType = AnalyticsKeys.SubType.CONFIRM_BUTTON
            )
            presenter.editAnsweredQuestionnaires(
                AnsweredQuestionnairesDataHolder.changedAnsweredQuestionnaires,
                copyFromLastAnswer
            )
        }

        // This runs after the save or edit has been requested. Every file request it removes is
        // also dropped from the presenter.
        AnsweredQuestionnairesDataHolder.removeLocalFiles(activity) { fileRequests ->
            fileRequests.forEach { removeItem ->
                presenter.removeRequestData(removeItem)
            }
        }
    }

    override fun showError(cause: Throwable) {
        recordNonFatalException(cause)
        context?.let { Toast.makeText(it, R.string.generic_system_error_msg, Toast.LENGTH_SHORT).show() }
        refreshEmptyMessage()
    }

    override suspend fun onAdapterDataChanged(
        oldCount: Int,
        data: List<FlexListAdapter.DataItem>
    ) {
        // An old count of 0 or 1 is passed on as 0, so a single previous item is treated as an
        // empty list. Example: 1 becomes 0, while 5 stays 5.
        val previousCount = if (oldCount > 1) oldCount else 0
        super.onAdapterDataChanged(previousCount, data)
        notifyConfirmButton()
    }

    override fun onSearchViewShown() {
        notifyConfirmButton(true)
    }

    override fun onSearchViewClosed() {
        notifyConfirmButton(false)
    }

    override fun onDestroy() {
        // The relay subscription and presenter follow the fragment's lifetime, not the view's. The
        // presenter is attached in injectDependencies.
        editQuestionDisposable?.dispose()
        editQuestionDisposable = null
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * By default this follows the activity's current search state.
     */
    private fun notifyConfirmButton(isSearch: Boolean = (activity as? BaseUIActivity)?.isSearchOpen() ?: false) {

        confirmButton?.showIf {
            // The button is always hidden while search is open or while the adapter's initCount is
            // 1.
            if (isSearch || adapter.initCount == 1) {
                visibility = View.GONE
            } else {
                var numberOfEnabled = 0
                var descriptionText = false
                val data = adapter.getData()

                data.forEach {
                    // Enabled headers are counted so that they fill out the data.size total in the
                    // check below, since headers carry no answer.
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

                val dataCount = data
                    .count {
                        val questionAnswer = (it as? QuestionnaireFlexListAdapterData.QuestionData)?.getAnswer()
                        // A question counts as answered only if it is not N/A and has a non-blank
                        // answer. Each optional part it declares must also be filled: dose,
                        // administration date, date and time. Daily events need at least one entry
                        // with a time period.
                        questionAnswer != null
                            && !questionAnswer.isNa
                            && (!questionAnswer.hasDoseNumber || !questionAnswer.doseChecked.isNullOrBlank())
                            && (!questionAnswer.hasAdministrationDate || !questionAnswer.administrationDate.isNullOrBlank())
                            && (!questionAnswer.isDailyEvents || questionAnswer.answerEntries?.any { !it.timePeriod.isNullOrBlank() } == true)
                            && !questionAnswer.answer.isNullOrBlank()
                            && (!questionAnswer.hasDate || !questionAnswer.date.isNullOrBlank())
                            && (!questionAnswer.hasTime || !questionAnswer.time.isNullOrBlank())
                    }

                // && binds tighter than ||, so the button shows when a description item is shown
                // and at least one question is answered, or when answered questions plus enabled
                // headers make up every item. Example: 2 enabled headers and 3 complete answers in
                // 5 items gives 5 == 5, so it is visible. With one answer incomplete, 4 != 5, so
                // it is hidden unless the description rule applies.
                visibility =
                    if (descriptionText && dataCount > 0 || dataCount + numberOfEnabled == data.size) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }
    }

    override fun handleBackPress(activity: BaseActivity, params: Bundle): Boolean {
        // Back is intercepted only before confirming, and only for a new answer or an edit with
        // changes. Returning true consumes the press; the prompt's result replays it later.
        return if (!isConfirmed && (questionnaireAnsweredDocumentId == null || AnsweredQuestionnairesDataHolder.hasChanges())) {
            // Fragment transactions cannot be committed after state is saved, so no dialog is
            // shown then. The press is still consumed and only logged.
            if (isStateSaved) {
                FirebaseCrashlytics.getInstance()
                    .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
            } else {
                // The caller's back-press params are nested so onMessageDialogResult can replay
                // the same navigation after the user answers.
                val paramsBundle = Bundle().apply {
                    putBundle("back_press_params", params)
                }
                childFragmentManager.showYesNoDialog(
                    tag = "save_questionnaire_draft_dialog",
                    titleResId = R.string.warning,
                    messageResId = R.string.questionnaire_save_draft,
                    params = paramsBundle
                )
            }

            true
        } else {
            super.handleBackPress(activity, params)
        }
    }

    private var editQuestionDisposable: Disposable? = null

    /**
     * BehaviorRelay keeps the latest result and replays it on subscribe. A result that arrives
     * before editQuestionSubscribe runs is therefore still applied once data is shown.
     */
    private val editQuestionRelay: BehaviorRelay<AddQuestionFragment.ResultParams> = BehaviorRelay.create()

    fun updateAdapterMetaItem(questionnaireAnsweredId: Long, metaId: Long) {
        adapter.updateMetaItem(
            questionnaireAnsweredId = questionnaireAnsweredId,
            metaId = metaId,
            callback = {
                notifyConfirmButton()
            }
        )
    }

    fun updateAdapterQuestionItem(questionnaireAnsweredId: Long, questionId: Long) {
        activity?.let {
            adapter.updateQuestionItem(
                activity = it,
                questionnaireAnsweredId = questionnaireAnsweredId,
                questionId = questionId,
                callback = {
                    notifyConfirmButton()
                }
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_flex_list_confirm
    }

    override fun showBottomNavigation(): Boolean = false

    override fun onMetaClicked(questionnaireAnsweredId: Long, metaId: Long, inputType: KeyInputType) {
        activity?.let { fragmentActivity ->
            launchOn(dispatcher) {
                // If the meta cannot be found, no picker is shown.
                val meta = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireAnsweredId, metaId)
                    ?: return@launchOn
                // The holder lookup runs on the dispatcher, while adapter updates must run on the
                // main thread.
                val onSelected: suspend () -> Unit = {
                    withMainContext { updateAdapterMetaItem(questionnaireAnsweredId, metaId) }
                }
                when (inputType) {
                    KeyInputType.DATE -> showDateDialog(fragmentActivity, meta, onSelected)
                    KeyInputType.TIME -> showTimeDialog(fragmentActivity, meta, onSelected)
                    else -> Unit
                }
            }
        }
    }

    override fun onMetaActionClicked(questionnaireAnsweredId: Long, metaId: Long, value: String) {
        launchOn(dispatcher) {
            AnsweredQuestionnairesDataHolder.onMetaAction(questionnaireAnsweredId, metaId, value)
            withMainContext { updateAdapterMetaItem(questionnaireAnsweredId, metaId) }
        }
    }

    override fun onMetaValueChanged(questionnaireAnsweredId: Long, metaId: Long, value: String) {
        // Only the holder is updated here. Unlike the other meta callbacks, no item refresh or
        // button update follows.
        launchOn(dispatcher) {
            AnsweredQuestionnairesDataHolder.updateMetaValue(questionnaireAnsweredId, metaId, value)
        }
    }

    override fun onQuestionClicked(questionnaireId: Long, questionId: Long) {
        AddQuestionFragment.show(
            fragment = this@QuestionsListFragment,
            questionnaireId = questionnaireId,
            questionId = questionId,
            requestKey = "EDIT_QUESTION_REQUEST_KEY",
            toolbarTitle = toolbarTitle,
            subtitle = subtitle
        )
    }

    override fun onQuestionResponseClicked(
        questionnaireAnsweredId: Long,
        questionId: Long
    ) {
        launchOn(dispatcher) {
            withMainContext {
                QuestionResponseDialog.show(this@QuestionsListFragment, questionnaireAnsweredId, questionId)
            }
        }
    }

    override fun onResponseChanged(
        questionnaireAnsweredId: Long,
        questionnaireResponseId: Long,
        response: QuestionnaireResponseSetItem
    ) {
        launchOn(dispatcher) {
            AnsweredQuestionnairesDataHolder.updateResponse(questionnaireAnsweredId, questionnaireResponseId, response)
            // A changed response can change whether its question counts as answered.
            withMainContext { notifyConfirmButton() }
        }
    }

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
                            // YES saves with copyFromLastAnswer = true before replaying
                            // navigation. NO discards the local files and leaves without saving.
                            onConfirmClicked(it, true)
                            invokeBackPressParams(backParams)
                        }
                    }
                    FlexMessageDialog.Option.NO -> {
                        context?.let {
                            AnsweredQuestionnairesDataHolder.removeLocalFiles(it) { fileRequests ->
                                fileRequests.forEach { removeItem ->
                                    presenter.removeRequestData(removeItem)
                                }
                            }
                            invokeBackPressParams(backParams)
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun invokeBackPressParams(params: Bundle) {
        val menuItem = params.getSerializable("invoke_bottom_menu") as? MenuItem
        val invokeBackButton = params.getBoolean("invoke_back_button", false)

        when {
            // A back-button replay takes priority over a menu item. If neither is set, nothing
            // happens.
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

    suspend fun showDateDialog(
        context: Context,
        meta: AnsweredMeta,
        callback: suspend () -> Unit,
    ) {
        // An existing calendar is changed in place. Picking a date keeps its time of day, and
        // picking a time keeps its date. Without a calendar, the current moment is the start.
        val selectedDate = meta.calendar ?: Calendar.getInstance()

        withMainContext {
            DatePickerDialog(
                context,
                { _, year, month, dayOfMonth ->
                    selectedDate.set(year, month, dayOfMonth)
                    meta.calendar = selectedDate
                    // The callback goes back to the dispatcher, and onSelected switches to the
                    // main thread again for the adapter.
                    launchOn(dispatcher) { callback() }
                },
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    suspend fun showTimeDialog(
        context: Context,
        meta: AnsweredMeta,
        callback: suspend () -> Unit,
    ) {
        val selectedDate = meta.calendar ?: Calendar.getInstance()

        withMainContext {
            TimePickerDialog(
                context,
                { _, hourOfDay, minute ->
                    selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    selectedDate.set(Calendar.MINUTE, minute)
                    meta.calendar = selectedDate
                    launchOn(dispatcher) { callback() }
                },
                selectedDate.get(Calendar.HOUR_OF_DAY),
                selectedDate.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(context)
            ).show()
        }
    }

    private fun editQuestionSubscribe() {
        editQuestionDisposable = editQuestionRelay
            .subscribe {
                updateAdapterQuestionItem(it.questionnaireId, it.questionId)
            }
    }

    /**
     * As with referenceId, -1 stands for no local answered id.
     */
    private val questionnaireAnsweredId: Long?
        get() = arguments?.getLong("answeredQuestionnaireId", -1L)?.takeIf { it != -1L }

    companion object {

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
            // The Long bundle entries cannot hold null, so -1 marks absence and the getters turn
            // it back into null.
            parameters.putLong("referenceId", referenceId ?: -1L)
            parameters.putLong("answeredQuestionnaireId", questionnaireAnsweredId ?: -1L)
            parameters.putString("answeredQuestionnaireDocumentId", questionnaireAnsweredDocumentId)
            parameters.putString("title", toolbarTitle)
            parameters.putString("subtitle", subtitle)
            fragment.showFragment(
                targetFragment = QuestionsListFragment(),
                tag = "questionnaire_questions_list$questionnaireId",
                addToBackStack = true,
                params = parameters
            )
        }
    }
}
