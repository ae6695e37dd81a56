/*
 * Lists consumption add-on items for one space, lets the user pick quantities, and saves the
 * selection through the injected presenter before closing the host activity. initUI asks the
 * presenter to load items, which come back through showItems into the adapter. Taps either toggle
 * an item or open a quantity dialog whose result returns via consumptionItemQuantityChanged. The
 * host's confirm button is refreshed on data and search-view changes. Confirming may first pass
 * through a reservation picker before saveAndExit. The presenter must be attached in
 * injectDependencies before use and is detached in onDestroy.
 */
package si.peldero.facility.consumption.addedit

import android.content.Context
import android.os.Bundle
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import javax.inject.Inject

import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.Settings
import si.peldero.common.models.common.AddonType
import si.peldero.common.utils.launchOnDefault
import si.peldero.common.utils.launchOnMain
import si.peldero.common.utils.withMainContext
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.BaseUIActivity
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.consumption.ConsumptionQuantityDialog
import si.peldero.facility.consumption.ConsumptionQuantityListener
import si.peldero.facility.consumption.addedit.reservation.ConsumptionReservationDialog
import si.peldero.facility.searchview.MaterialSearchView
import si.peldero.facility.util.isSettingEnabled

class EditSpaceConsumptionFragment :
    FlexListFragment(),
    AddEditSpaceConsumptionContract.View,
    MaterialSearchView.SearchViewListener,
    ConsumptionQuantityListener,
    ConsumptionReservationDialog.ItemClickListener {

    @Inject
    lateinit var presenter: AddEditSpaceConsumptionPresenter

    /**
     * Every tap reported by the adapter is routed to onItemClicked with the quantity the row
     * passes.
     */
    override val adapter: EditSpaceConsumptionAdapter = EditSpaceConsumptionAdapter { item, quantity ->
        onItemClicked(item, quantity)
    }

    private val addonType: AddonType
        get() = requireArguments().getSerializable("addonType") as AddonType

    private val spaceId: Long
        get() = requireArguments().getLong("space_id")

    /**
     * getLong returns 0 for a missing key, so the containsKey check turns an absent id into null;
     * null marks a new consumption rather than an edit.
     */
    private val documentId: Long?
        get() = arguments?.getLong("documentId").takeIf { arguments?.containsKey("documentId") == true }

    private val urgentAssignmentDocumentRefId: String? get() {
        return arguments?.getString("urgent_assignment_document_ref_id")
    }

    override val showLoadingText = true

    override val emptyImageResId: Int
        get() = addonType.iconResId

    /**
     * Attaches the view here so that the presenter can call showItems and showError once loading
     * starts in initUI.
     */
    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * The adapter needs the add-on type before items arrive. savedInstanceState is passed through
     * so the adapter can restore earlier selections.
     */
    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        (activity as? BaseUIActivity)?.setSearchListener(this)
        adapter.addonType = addonType
        presenter.loadConsumptionItems(context, addonType, spaceId, documentId, urgentAssignmentDocumentRefId, savedInstanceState)
    }

    override fun showItems(consumptionAddonCounters: Map<ConsumptionAddonItem, Int?>, savedInstanceState: Bundle?) {
        adapter.initAddonItems(consumptionAddonCounters, savedInstanceState)
    }

    /**
     * Every data change re-evaluates whether confirming is allowed.
     */
    override suspend fun onAdapterDataChanged(newDataSize: Int, dataItems: List<FlexListAdapter.DataItem>) {
        super.onAdapterDataChanged(newDataSize, dataItems)
        notifyConfirmButton()
    }

    override fun onSearchViewShown() {
        notifyConfirmButton()
    }

    override fun onSearchViewClosed() {
        notifyConfirmButton()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    /**
     * Posted to the main thread because the presenter may report errors from a background
     * coroutine; if the fragment is detached, no toast is shown.
     */
    override fun showError(cause: Throwable) {
        launchOnMain {
            context?.let { ctx ->
                Toast.makeText(ctx, cause.localizedMessage ?: cause.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun getScrollableView(): ConstraintLayout? {
        return activity?.findViewById(R.id.scroll_view)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_flex_list_simple
    }

    /**
     * Only the id and quantity are used; name and max are ignored here.
     */
    override fun consumptionItemQuantityChanged(addonItemId: Long, quantity: Int, consumptionItemName: String, maxQuantity: Int) {
        adapter.updateAddonItem(addonItemId, quantity)
    }

    override fun onReservationItemClicked(spaceId: Long, addonType: AddonType, reservationId: Long?) {
        saveAndExit(spaceId, addonType, reservationId)
    }

    /**
     * With numbers shown, -1 opens the quantity dialog and any other value is applied directly.
     * Without numbers, the item is just switched on.
     */
    private fun onItemClicked(item: AddonDataItem, quantity: Int) {
        if (item.areNumbersShown) {
            // -1: no quantity picked yet, let the user choose one
            if (quantity == -1) {
                adapter.switchAddonItem(item.identifier, false)
                childFragmentManager.apply {
                    if (!this@EditSpaceConsumptionFragment.isStateSaved) {
                        // A max of 0 is treated as no limit and capped at 99, e.g. maxQuantity 0
                        // gives a dialog limit of 99, while 5 stays 5.
                        val args = ConsumptionQuantityDialog.generateArgs(item.addonItemId, item.titleText, item.quantity, if (item.maxQuantity == 0) 99 else item.maxQuantity)
                        // Reuses a dialog already registered under the tag, and skips showing it
                        // if it is added, so repeated taps do not stack dialogs.
                        val dialog = findFragmentByTag("consumption_quantity_dialog") as? DialogFragment ?: ConsumptionQuantityDialog()
                        if (!dialog.isAdded) {
                            dialog.arguments = args
                            dialog.show(this, "consumption_quantity_dialog")
                        }
                    } else {
                        // Showing a dialog after state is saved would throw, so the case is logged
                        // instead and the tap is dropped.
                        FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. ${this@EditSpaceConsumptionFragment}"))
                    }
                }
            } else {
                consumptionItemQuantityChanged(item.addonItemId, quantity, item.titleText ?: "", item.maxQuantity)
            }

        } else {
            adapter.switchAddonItem(item.identifier, true)
        }
    }

    /**
     * Skipped while not resumed. The button is enabled for a new document, or for an edit only
     * when the adapter reports changes.
     */
    private fun notifyConfirmButton() {
        if (isResumed) {
            (activity as? BaseConfirmActivity)?.notifyConfirmButton(documentId == null || adapter.hasChanges()) {
                onConfirmClicked()
            }
        }
    }

    /**
     * Saves at once unless this is a new minibar consumption with reservations loaded and the
     * reservation setting on. In that case the user first picks a reservation, and
     * onReservationItemClicked completes the save with its id.
     */
    private fun onConfirmClicked() {
        if (addonType != AddonType.MINIBAR || documentId != null || presenter.reservationList.isEmpty() || Settings.enable_space_consumption_on_reservation?.isSettingEnabled() != true) {
            saveAndExit(spaceId, addonType)
            return
        }
        childFragmentManager.apply {
            if (!this@EditSpaceConsumptionFragment.isStateSaved) {
                val args = ConsumptionReservationDialog.generateArgs(spaceId, addonType, presenter.reservationList)
                val dialog = findFragmentByTag("consumption_reservation_dialog") as? DialogFragment
                    ?: ConsumptionReservationDialog()
                if (!dialog.isAdded) {
                    dialog.arguments = args
                    dialog.show(this, "consumption_reservation_dialog")
                }

            } else {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. ${this@EditSpaceConsumptionFragment}"))
            }
        }
    }

    /**
     * Items are read from the adapter before leaving the calling thread. The presenter runs on the
     * default dispatcher, and the activity is finished on main only after it returns; if the
     * fragment is detached by then, nothing is finished.
     */
    private fun saveAndExit(spaceId: Long, type: AddonType, reservationId: Long? = null) {
        val selectedItems = adapter.getSelectedItems()
        launchOnDefault {
            presenter.createNewConsumptionOrUpdateOldOne(selectedItems, type, spaceId, reservationId)
            withMainContext {
                activity?.finish()
            }
        }
    }

    companion object {

        fun newInstance(addonType: AddonType, spaceId: Long, documentId: Long?, urgentAssignmentDocumentRefId: String?): EditSpaceConsumptionFragment {
            val bundle = Bundle().apply {
                putSerializable("addonType", addonType)
                putLong("space_id", spaceId)
                // Optional ids are omitted rather than stored as null, which is why the getters
                // test for key presence.
                documentId?.let { putLong("documentId", it) }
                urgentAssignmentDocumentRefId?.let { putString("urgent_assignment_document_ref_id", it) }
            }
            val fragment = EditSpaceConsumptionFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
