/*
 * Shows one list row per reference of a questionnaire and opens the audit screen for the row that
 * is tapped. The presenter is injected, attached in injectDependencies, given a context and asked
 * to load in initUI, and pushes either a full list through showData or incremental changes through
 * batchDataChanges. Arguments are written by show and read lazily, and the presenter is detached
 * in onDestroy.
 */
package si.peldero.facility.questionnaires.referenceQuestionnairse

import android.content.Context
import android.os.Bundle

import com.google.firebase.crashlytics.FirebaseCrashlytics

import javax.inject.Inject

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.questionnaires.audit.QuestionnaireAuditFragment
import si.peldero.facility.util.showFragment

class QuestionnaireReferenceListFragment : FlexListFragment(), QuestionnairesReferenceContract.View {
	@Inject
	lateinit var questionnairesReferencePresenter: QuestionnairesReferencePresenter


	/**
	 * A tap passes the row's id and title, plus this fragment's questionnaire id and screen title,
	 * to the audit screen.
	 */
	override val adapter = QuestionnairesReferenceAdapter { referenceId, referenceTitle ->
		QuestionnaireAuditFragment.show(this, questionnaireId, referenceId, title, referenceTitle)
	}
	/**
	 * If the arguments are missing, the id falls back to -1 and the reference view to an empty
	 * string.
	 */
	private val questionnaireId by lazy { arguments?.getLong(QUESTIONNAIRE_ID, -1) ?: -1 }
	private val referenceView by lazy { arguments?.getString(QUESTIONNAIRE_REFERENCE_VIEW) ?: "" }

	override fun injectDependencies() {
		FacilityApplication.observableComponent.inject(this)
		// Attaching must follow inject, because the lateinit presenter is not set before then.
		questionnairesReferencePresenter.attachView(this)
	}

	override fun initUI(context: Context, bundle: Bundle?) {
		// The context is handed over before loadData, so the labels built during loading can be
		// localized.
		questionnairesReferencePresenter.overrideContext(context)
		questionnairesReferencePresenter.loadData(questionnaireId, referenceView)
	}

	override fun onResume() {
		// The title and subtitle are set before super.onResume, which runs after them.
		title = arguments?.getString("title") ?: ""
		toolbarSubtitle = TranslationUtil.getString(requireContext(), R.string.questionnaire_list)
		super.onResume()
	}

	override fun showData(dataList: List<QuestionnaireReferenceDataItem>) {
		adapter.initItems(dataList)
	}

	override fun batchDataChanges(dataList: List<QuestionnairesReferenceContract.ChangedObjectIdentifier<QuestionnaireReferenceDataItem>>) {
		adapter.batchDataChanges(dataList)
	}

	/**
	 * The error is logged and reported to Crashlytics, and then the empty-list message is
	 * refreshed.
	 */
	override fun showError(cause: Throwable) {
		cause.printStackTrace()
		FirebaseCrashlytics.getInstance().recordException(cause)
		refreshEmptyMessage()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Detaching stops the presenter from calling back into a destroyed view.
		questionnairesReferencePresenter.detachView()
	}

	companion object {
		private const val QUESTIONNAIRE_ID = "questionnaireId"
		private const val QUESTIONNAIRE_REFERENCE_VIEW = "questionnaireReferenceView"
		fun show(fragment: BaseFragment, questionnaireId: Long, referenceView: String, title: String?) {
			val args = Bundle()
			args.putLong(QUESTIONNAIRE_ID, questionnaireId)
			args.putString(QUESTIONNAIRE_REFERENCE_VIEW, referenceView)
			args.putString("title", title)
			// The tag includes the questionnaire id, and the transaction goes on the back stack so
			// Back returns to the calling screen.
			fragment.showFragment(QuestionnaireReferenceListFragment(), "questionnaireRef$questionnaireId", addToBackStack = true, bundle = args)
		}
	}
}
