/*
 * Shows the questionnaires belonging to one space and opens the audit screen for the one tapped.
 * show() packs spaceId, title and quickAdd into the fragment's arguments, and the lazy fields read
 * them back later. The injected presenter is attached in injectDependencies, loads data for
 * spaceId in initUI, and pushes results back through showData for full lists or batchDataChanges
 * for incremental updates. The presenter is detached in onDestroy.
 */
package si.peldero.facility.questionnaires.reference.space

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

class QuestionnaireSpaceListFragment : FlexListFragment(), QuestionnairesSpaceContract.View {

    @Inject
    lateinit var presenter: QuestionnairesSpacePresenter

    /**
     * Falls back to -1 when no arguments or key exist; lazy so it reads arguments only after
     * show() has set them.
     */
    private val spaceId: Long by lazy { arguments?.getLong("spaceId", -1L) ?: -1L }
    private val quickAdd: Boolean by lazy { arguments?.getBoolean("quickAdd") ?: false }

    /**
     * The click handler reads title and toolbarSubtitle at tap time, so it passes the values set
     * in onResume.
     */
    override val adapter =
        QuestionnairesSpaceAdapter { questionnaireAuditId -> QuestionnaireAuditFragment.show(this, questionnaireAuditId, spaceId, title, toolbarSubtitle, true, quickAdd) }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        presenter.overrideContext(context)
        presenter.loadData(spaceId)
    }

    override fun onResume() {
        title = TranslationUtil.getString(requireContext(), R.string.questionnaire)
        // The subtitle comes from the "title" argument, becoming an empty string when it was null.
        toolbarSubtitle = arguments?.getString("title") ?: ""
        super.onResume()
    }

    override fun showData(dataList: List<QuestionnaireSpaceDataItem>) {
        adapter.initItems(dataList)
    }

    override fun batchDataChanges(dataList: List<QuestionnairesSpaceContract.ChangedObjectIdentifier<QuestionnaireSpaceDataItem>>) {
        adapter.batchDataChanges(dataList)
    }

    override fun showError(cause: Throwable) {
        cause.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(cause)
        // Failures are logged and reported, and the list only refreshes its empty message.
        refreshEmptyMessage()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    companion object {
        fun show(fragment: BaseFragment, spaceId: Long, title: String? = null, quickAdd: Boolean = false) {
            val arguments = Bundle().apply {
                putLong("spaceId", spaceId)
                putString("title", title)
                putBoolean("quickAdd", quickAdd)
            }
            // The tag embeds spaceId, so each space gets its own tag.
            fragment.showFragment(QuestionnaireSpaceListFragment(), "questionnaireRefSpace-RefSpace-$spaceId", true, arguments)
        }
    }
}
