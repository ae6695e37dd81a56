/*
 * Lists the answered questionnaires for one questionnaire, optionally narrowed to a reference id,
 * and opens QuestionsListFragment either to answer it anew or to view an existing answer. The
 * companion show() packs the arguments into a Bundle, which the lazy properties read back.
 * injectDependencies attaches the presenter, initUI asks it to load, and its results come back
 * through the View callbacks into the adapter. The presenter is detached in onDestroy.
 */
package si.peldero.facility.questionnaires.audit

import android.content.Context
import android.os.Bundle
import javax.inject.Inject
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.questionnaires.questions.QuestionsListFragment
import si.peldero.facility.util.showFragment
import si.peldero.network.api.ChangedObjectReference

class QuestionnaireAuditFragment : FlexListFragment(), QuestionnairesAuditContract.View {

    @Inject
    lateinit var questionnairesAuditPresenter: QuestionnairesAuditPresenter

    /**
     * Falls back to -1 when the argument is missing; the value is passed to the presenter and
     * QuestionsListFragment unchanged.
     */
    private val questionnaireId by lazy { arguments?.getLong("questionnaireId", -1L) ?: -1L }
    // -1 marks a missing reference
    private val referenceId by lazy { arguments?.getLong("referenceId", -1L)?.takeIf { it != -1L } }
    /**
     * Only chooses which analytics subtype is logged when a questionnaire is added.
     */
    private val isFromRoom by lazy { arguments?.getBoolean("isFromRoom") ?: false }
    private val quickAdd by lazy { arguments?.getBoolean("quickAdd") ?: false }

    override val emptyTextResId: Int
        get() = R.string.no_questionnaires
    override val emptyImageResId: Int
        get() = R.drawable.ic_logs
    override val isFABVisible: Boolean
        get() = true
    override val showLoadingText: Boolean
        get() = true

    /**
     * A tapped row opens that answered questionnaire by its two ids, with the same questionnaire,
     * reference, title and subtitle this screen was given.
     */
    override val adapter = QuestionnairesAuditListRecyclerviewAdapter { answeredQuestionnaireId, answeredQuestionnaireDocumentId ->

        QuestionsListFragment.show(this, questionnaireId, referenceId, answeredQuestionnaireId, answeredQuestionnaireDocumentId, arguments?.getString("title"), arguments?.getString("subtitle"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null savedInstanceState check runs quick add only on first creation, so a recreated
        // fragment does not open the questions screen again; the event is logged only when coming
        // from a room.
        if (quickAdd && savedInstanceState == null) {
            if (isFromRoom) (activity?.application as? FacilityApplication)?.logAnalyticsEvent(AnalyticsKeys.Action.ADD, AnalyticsKeys.Type.QUESTIONNAIRE, AnalyticsKeys.SubType.QUICK_FROM_ROOM)
            addQuestionnaire()
        }
    }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        // Attaching must follow injection, because the presenter field is uninitialized until
        // inject runs.
        questionnairesAuditPresenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // Loading is asynchronous from this fragment's view; the list arrives later through
        // showAnswersQuestionnaires and batchDataChanges.
        questionnairesAuditPresenter.getAnsweredQuestionnaire(questionnaireId, referenceId)
    }

    private fun addQuestionnaire() {
        // Passing no answered ids opens a fresh, unanswered questionnaire.
        QuestionsListFragment.show(this, questionnaireId, referenceId, toolbarTitle = arguments?.getString("title"), subtitle = arguments?.getString("subtitle"))
    }

    override fun onResume() {
        // A missing title or subtitle falls back to an empty string.
        title = arguments?.getString("title") ?: ""
        toolbarSubtitle = arguments?.getString("subtitle") ?: ""

        super.onResume()
    }

    override fun onFABClicked() {
        (activity?.application as? FacilityApplication)?.logAnalyticsEvent(AnalyticsKeys.Action.ADD, AnalyticsKeys.Type.QUESTIONNAIRE, if (isFromRoom) AnalyticsKeys.SubType.FROM_ROOM_LIST else AnalyticsKeys.SubType.FROM_LIST)

        addQuestionnaire()
    }

    override fun showAnswersQuestionnaires(auditQuestionnaireDataList: List<AuditQuestionnaireData>) {
        // If the fragment has no context, the delivered list is dropped.
        context?.let {
            adapter.initAuditItems(it, auditQuestionnaireDataList)
        }
    }

    override fun batchDataChanges(dataList: List<ChangedObjectReference<AuditQuestionnaireData>>) {
        context?.let {
            adapter.batchDataChanges(it, dataList)
        }
    }

    override fun showError(errorMessage: Throwable) {
        // The throwable is not shown; only the empty-state message is refreshed.
        refreshEmptyMessage()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with attachView in injectDependencies.
        questionnairesAuditPresenter.detachView()
    }

    companion object {
        fun show(fragment: BaseFragment, questionnaireId: Long, referenceId: Long? = null, title: String? = null, subtitle: String? = null, isFromRoom: Boolean = false, quickAdd: Boolean = false) {
            val bundle = Bundle()
            bundle.putLong("questionnaireId", questionnaireId)
            bundle.putString("title", title)
            bundle.putString("subtitle", subtitle)
            // referenceId is written only when non-null, so the fragment reads a missing key as -1
            // and turns it into null.
            referenceId?.let { bundle.putLong("referenceId", it) }
            bundle.putBoolean("isFromRoom", isFromRoom)
            bundle.putBoolean("quickAdd", quickAdd)
            // The tag includes the questionnaire id, and the transaction is added to the back
            // stack.
            fragment.showFragment(QuestionnaireAuditFragment(), "QuestionnaireAudit$questionnaireId", addToBackStack = true, bundle = bundle)
        }
    }
}
