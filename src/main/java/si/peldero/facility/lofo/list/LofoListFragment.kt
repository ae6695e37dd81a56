/*
 * Shows one tab's lost-and-found list, filtered by the list type passed to newInstance. The
 * injected presenter is attached in injectDependencies and asked for data in initUI. Its results
 * come back through the contract's view methods, which hand them to the adapter, and each data
 * change reports the new count to the parent's tab counter. Tapping a row either opens details or
 * shows a state dialog, and the state picked in that dialog goes back to the presenter.
 */
package si.peldero.facility.lofo.list

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics

import javax.inject.Inject

import si.peldero.common.models.Guest
import si.peldero.common.models.LoFoCategories
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.LofoListType
import si.peldero.common.models.LofoState
import si.peldero.common.models.LofoType
import si.peldero.common.models.Settings
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.lofo.LofoStateDialog
import si.peldero.facility.lofo.LofoStateListener
import si.peldero.facility.lofo.details.LoFoDetailsActivity
import si.peldero.facility.tasks.UpdateTabCounter
import si.peldero.facility.util.dimenPixelSize

class LofoListFragment : FlexListFragment(), LofoListContract.View, LofoStateListener {

    companion object {
        fun newInstance(lofoListType: LofoListType, viewPagerPosition: Int?) : LofoListFragment {
            val args = Bundle()
            // A null pager position is stored as -1, so pagerPosition reads -1 rather than its
            // fallback of 0.
            args.putInt("args_viewpager_position", viewPagerPosition ?: -1)
            args.putSerializable("lofoListType", lofoListType)
            val fragment = LofoListFragment()
            fragment.arguments = args

            return fragment
        }
    }

    private val pagerPosition: Int by lazy {
        // Reads 0 only when the fragment has no arguments.
        arguments?.getInt("args_viewpager_position") ?: 0
    }
    private val lofoListType: LofoListType by lazy {
        // A missing argument, or one that is not a LofoListType, falls back to ALL.
        arguments?.getSerializable("lofoListType") as? LofoListType ?: LofoListType.ALL
    }
    /**
     * The same group check decides the bottom padding in onRecyclerViewCreated. Users in that
     * group see neither the arrow nor the extra padding.
     */
    override val isEmptyArrowVisible: Boolean = !Settings.containsGroup(Settings.groups_can_not_add_lostfound)
    /**
     * The adapter gets two callbacks, each taking a document reference id: one opens details and
     * one opens the state dialog.
     */
    override val adapter =
        LofoRecyclerViewAdapter(this::openLofoDetails, this::openLofoStateDialog)

    /**
     * Stays null when the parent fragment does not implement UpdateTabCounter, and then counts are
     * not reported.
     */
    private var tabCounterListener: UpdateTabCounter? = null

    @Inject lateinit var lofoListPresenter: LofoListPresenter

    override val emptyTextResId: Int
        get() = R.string.no_lost_found

    override val emptyImageResId: Int
        get() = R.drawable.ic_menu_lost_found

    override val showLoadingText: Boolean
        get() = true

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        // The attach here is paired with detachView in onDestroy.
        lofoListPresenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        tabCounterListener = parentFragment as? UpdateTabCounter
        lofoListPresenter.getData(lofoListType)
    }

    override fun onRecyclerViewCreated(recyclerView: RecyclerView) {
        super.onRecyclerViewCreated(recyclerView)
        var bottomBarOffset = 0
        if (!Settings.containsGroup(Settings.groups_can_not_add_lostfound)) {
            // Only users allowed to add items get bottom padding under the last row; everyone else
            // gets 0.
            bottomBarOffset = recyclerView.context.dimenPixelSize(R.dimen.list_item_bottom_fab_margin)
        }
        recyclerView.setPadding(0, 0, 0, bottomBarOffset)
    }

    override suspend fun onAdapterDataChanged(itemCount: Int, filteredData: List<FlexListAdapter.DataItem>) {
        super.onAdapterDataChanged(itemCount, filteredData)
        // Pushes the current item count to the parent tab at this page's pager position.
        tabCounterListener?.updateTabCounter(pagerPosition, itemCount)
    }

    override fun showData(lofoList: List<LoFoModel>, loFoCategories: List<LoFoCategories>, guestMap : Map<Long, Guest>) {
        adapter.initLofoItems(requireContext(), lofoList, loFoCategories, guestMap)
    }

    override fun updateLofoItem(lofo: LoFoModel, guest: Guest?) {
        adapter.updateLofoItem(requireContext(), lofo, guest)
    }

    override fun addLofoItem(lofo: LoFoModel, guest: Guest?) {
        adapter.addLofoItem(requireContext(), lofo, guest)
    }

    override fun removeLofoItem(lofo: LoFoModel) {
        adapter.removeLofoItem(lofo)
    }

    override fun showError(cause: Throwable) {
        // Errors are passed to the presenter's logout together with their cause, and this view
        // shows nothing itself.
        lofoListPresenter.logout(requireContext(), cause)
    }

    /**
     * Logs an open-details analytics event, then opens the details screen for the given document
     * reference id.
     */
    private fun openLofoDetails(documentReferenceId: String) {
        (activity?.application as? FacilityApplication)?.logAnalyticsEvent(AnalyticsKeys.Action.OPEN_DETAILS, type = AnalyticsKeys.Type.LOST_AND_FOUND, subType = AnalyticsKeys.SubType.FROM_LIST) {
            it.putString("lofo_type", LofoType.LOST.value)
        }
        LoFoDetailsActivity.newInstance(requireContext(), documentReferenceId)
    }

    fun openLofoStateDialog(documentReferenceId: String) {
        // An id the presenter cannot resolve returns null, and then nothing happens.
        lofoListPresenter.getItem(documentReferenceId)?.let {
            val fragmentManager = childFragmentManager
            // FragmentManager throws IllegalStateException when a dialog is shown after the state
            // is saved, so that case is recorded to Crashlytics instead.
            if (!isStateSaved) {
                val args = LofoStateDialog.generateArgs(it.documentReferenceId, it.lofoState)
                // Reusing the dialog found by its tag, together with the isAdded check, stops
                // repeated taps from stacking duplicate dialogs.
                val fragment = fragmentManager.findFragmentByTag("lofo_state_dialog") as? DialogFragment
                    ?: LofoStateDialog()
                if (!fragment.isAdded) {
                    fragment.arguments = args
                    fragment.show(fragmentManager, "lofo_state_dialog")
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
            }
        }
    }

    override fun onLofoStateChanged(documentReferenceId: String, state: LofoState) {
        // The state chosen in LofoStateDialog is forwarded unchanged to the presenter.
        lofoListPresenter.changeLofoState(documentReferenceId, state)
    }

    override fun onDestroy() {
        // Detaching before super.onDestroy stops the presenter from calling back into a destroyed
        // view.
        lofoListPresenter.detachView()
        super.onDestroy()
    }

    override fun getScrollableView(): TabLayout? {
        // Returns null when the parent fragment, its view, or the tab layout is missing.
        return parentFragment?.view?.findViewById(R.id.tab_layout)
    }
}
