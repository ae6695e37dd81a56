/*
 * Shows the questionnaires under an optional parent and, on a click, opens the right next screen.
 * A group opens another instance of this fragment with the group's id as parent, which nests the
 * list one level deeper. An item with a group number opens the reference list, and any other item
 * opens the audit screen. An item marked broken only shows a toast. The injected presenter is
 * attached in injectDependencies, asked for data in initUI and detached in onDestroy, and it
 * reports back through showData and showError.
 */
package si.peldero.facility.questionnaires

import android.content.Context
import android.os.Bundle
import android.widget.Toast

import com.google.firebase.crashlytics.FirebaseCrashlytics

import javax.inject.Inject

import si.peldero.common.models.Questionnaires
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.questionnaires.audit.QuestionnaireAuditFragment
import si.peldero.facility.questionnaires.referenceQuestionnairse.QuestionnaireReferenceListFragment
import si.peldero.facility.util.showFragment
import si.peldero.network.QuestionnairesContract
import si.peldero.network.QuestionnairesPresenter

class QuestionnaireOverviewFragment : FlexListFragment(), QuestionnairesContract.View {
    @Inject
    lateinit var questionnairesPresenter: QuestionnairesPresenter

    /**
     * The -1 default stands for no parent, so both missing arguments and a missing key resolve to
     * null.
     */
    private val questionnaireParentId: Long? by lazy {
        val bundle = arguments
        val questionnaireParentId: Long? = bundle?.getLong("questionnaireParentID", -1L)
        if (questionnaireParentId == -1L) null else questionnaireParentId
    }

    override val adapter: QuestionnairesOverviewListRecyclerviewAdapter = QuestionnairesOverviewListRecyclerviewAdapter { id, groupNumber, isGroup, isBroken ->
        if (isBroken) {
            context?.let {
                Toast.makeText(it, TranslationUtil.getString(it, R.string.wrong_checklist_setup), Toast.LENGTH_SHORT).show()
            }
        } else {
            // The group check comes before the group-number check, so a group always opens a
            // nested overview even when it also carries a group number.
            if (isGroup) {
                show(
                    fragment = this@QuestionnaireOverviewFragment,
                    parentId = id,
                    title = title
                )
            } else if (groupNumber != null) {
                QuestionnaireReferenceListFragment.show(
                    fragment = this@QuestionnaireOverviewFragment,
                    questionnaireId = id,
                    referenceView = groupNumber,
                    title = title
                )
            } else {
                QuestionnaireAuditFragment.show(
                    fragment = this@QuestionnaireOverviewFragment,
                    questionnaireId = id,
                    title = title
                )
            }
        }
    }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        // The view is attached at injection, so the presenter has a view to call back when
        // getQuestionnaires later delivers results.
        questionnairesPresenter.attachView(this)
    }

    override val showLoadingText: Boolean
        get() = true

    override val emptyTextResId: Int
        get() = R.string.no_questionnaires

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // Passes null when no parent id was given in the arguments.
        questionnairesPresenter.getQuestionnaires(questionnaireParentId)
    }

    override fun onResume() {
        // Title and subtitle are set again on every resume; the subtitle falls back to an empty
        // string when no title argument exists.
        title = TranslationUtil.getString(requireContext(), R.string.questionnaire)
        val subTitle = arguments?.getString("title") ?: ""
        toolbarSubtitle = subTitle
        super.onResume()
    }

    /**
     * Callback methods
     */
    override fun showData(questionnaires: List<Triple<Questionnaires, Boolean, Boolean>>) {
        adapter.initQuestionnaireItems(questionnaires)
    }

    /**
     * On failure the stack trace is printed, the error is sent to Crashlytics, and the empty-list
     * message is refreshed in place of any error text.
     */
    override fun showError(cause: Throwable) {
        cause.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(cause)
        refreshEmptyMessage()
    }

    override fun onDestroy() {
        super.onDestroy()
        questionnairesPresenter.detachView()
    }

    companion object {
        /**
         * The fragment tag includes parentId, so each nesting level gets its own tag and its own
         * back-stack entry.
         */
        fun show(fragment: BaseFragment, parentId: Long, title: String?) {
            val args = Bundle()
            args.putLong("questionnaireParentID", parentId)
            args.putString("title", title)
            fragment.showFragment(
                targetFragment = QuestionnaireOverviewFragment(),
                fragmentTag = "questionnaire_overview$parentId",
                addToBackStack = true,
                bundle = args
            )
        }
    }
}
