/*
 * Shows and edits one assignment's material consumption for a single addon type. newInstance
 * stores the addon type and assignment id as arguments. initUI asks the presenter for the data,
 * and the presenter answers through showData, which fills the adapter. Item clicks either open a
 * quantity dialog or apply a preset quantity, and the chosen value reaches the adapter through
 * chosenQuantity. Data changes and search open/close refresh the host's confirm button, and
 * confirming splits the selected items into standard and custom lists, hands them to the presenter
 * and finishes the activity.
 */
package si.peldero.facility.tasks.materialconsumption

import android.content.Context
import android.os.Bundle
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import javax.inject.Inject

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.generateUUID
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
import si.peldero.facility.consumption.addedit.AddonDataItem
import si.peldero.facility.searchview.MaterialSearchView
import si.peldero.facility.util.hideKeyboard
import si.peldero.network.AssignmentMaterialConsumptionActivityPresenter
import si.peldero.network.AssignmentMaterialConsumptionContract.View

/**
 * Acts as the presenter's view, the quantity dialog's listener and the host search view's
 * listener, so all three call back into this one instance.
 */
class EditAssignmentConsumptionFragment: FlexListFragment(), View, AssignmentConsumptionQuantityListener, MaterialSearchView.SearchViewListener {

    @Inject
    lateinit var presenter: AssignmentMaterialConsumptionActivityPresenter
    /**
     * Each adapter callback routes back into this fragment. searchOpenedListener reports false
     * when the host is not a BaseUIActivity.
     */
    override val adapter = EditAssignmentConsumptionAdapter(
        onItemClickListener = { item, quantity -> onItemClicked(item, quantity) },
        onAddCustomItemListener = { itemTag -> addCustomAddonItem(itemTag) },
        onOpenCustomItemListener = { this.openNewCustomAddonItem() },
        onCloseCustomItemListener = { this.closeNewCustomAddonItem() },
        searchOpenedListener = { (activity as? BaseUIActivity)?.isSearchOpen() ?: false }
    )
    override val emptyImageResId: Int
        get() = addonType.iconResId
    override val showLoadingText: Boolean = true
    /**
     * Read from the arguments on each access, so it needs the "assignment_id" key written by
     * newInstance; requireArguments throws when no arguments were set.
     */
    private val assignmentId: Long
        get() = requireArguments().getLong("assignment_id")
    /**
     * Cast straight from the "addonType" argument, so a fragment created without newInstance fails
     * here.
     */
    private val addonType: AddonType
        get() = requireArguments().getSerializable("addonType") as AddonType

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        // The view is attached right after injection so the presenter can call showData and
        // showError; onDestroy detaches it again.
        presenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {

        (activity as? BaseUIActivity)?.setSearchListener(this)

        adapter.setAddonType(addonType)
        // savedInstanceState goes through the presenter so that showData receives it and the
        // adapter can restore its earlier state.
        presenter.getAssignmentConsumption(
            assignmentId, sharedPreferences.getSelectedFacilityId(), sharedPreferences.getUserId(), sharedPreferences, savedInstanceState)
    }

    override fun showData(
        assignment: Assignment?,
        assignmentConsumption: AssignmentConsumption,
        consumptionAddonItems: List<ConsumptionAddonItem>,
        savedInstanceState: Bundle?
    ) {
        adapter.initAddonItems(addonType, assignmentConsumption, consumptionAddonItems, savedInstanceState)
    }

    override suspend fun onAdapterDataChanged(position: Int, items: List<FlexListAdapter.DataItem>) {
        super.onAdapterDataChanged(position, items)
        notifyConfirmButton()
    }

    override fun onSearchViewShown() {
        if (isResumed) {
            // Collapses the new custom item row while search is open; adapter updates are skipped
            // when the fragment is not resumed.
            adapter.switchNewAddonItem(false)
        }
        notifyConfirmButton()
    }

    override fun onSearchViewClosed() {
        if (isResumed) {
            launchOnMain {
                // The position is read before the refresh, and only a list sitting at position 0
                // gets scrolled back after it.
                val scrollPosition = getScrollPosition(false)
                // Restore the scroll position after the refresh only when the list was at the top
                adapter.notifyDataChanged(
                    onComplete = if (scrollPosition?.position == 0) {
                        {
                            scrollToPosition(scrollPosition)
                        }
                    } else {
                        null
                    }
                )
            }
        }
        notifyConfirmButton()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    /**
     * Uses the localized message when one exists, otherwise the throwable's toString; nothing is
     * shown once the fragment has no context.
     */
    override fun showError(cause: Throwable) {
        launchOnMain {
            context?.let { ctx ->
                Toast.makeText(ctx, cause.localizedMessage ?: cause.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun getScrollableView(): ConstraintLayout? {
        return activity?.findViewById(R.id.layout_top)
    }

    /**
     * Only the id, tag and quantity are used; the adapter matches the item by addonItemId or tag.
     */
    override fun chosenQuantity(addonItemId: Long?, quantity: Int, tag: String?, isCustom: Boolean, title: String) {
        adapter.updateAddonItem(addonItemId, tag, quantity)
    }

    fun addCustomAddonItem(tag: String) {
        launchOnMain {
            // Only add the item when no item with the same title is in the current data list
            adapter.getDataList { dataList ->
                if (dataList.none { it is AddonDataItem && it.titleText == tag }) {
                    hideKeyboard()
                    adapter.addCustomAddonItem(addonType, generateUUID(), tag, 1)
                } else {
                    context?.let { ctx ->
                        Toast.makeText(ctx, TranslationUtil.getString(ctx, R.string.sc_addon_item_already_exists), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun openNewCustomAddonItem(): Unit = adapter.switchNewAddonItem(true)
    private fun closeNewCustomAddonItem(): Unit = adapter.switchNewAddonItem(false)
    private fun onItemClicked(addonDataItem: AddonDataItem, presetQuantity: Int) {
        // A click on an item without visible numbers only expands it. On an expanded item,
        // presetQuantity -1 opens the dialog, and any other value is applied at once, e.g. 3 sets
        // the quantity to 3.
        if (addonDataItem.areNumbersShown) {
            if (presetQuantity == -1) {
                adapter.switchAddonItem(addonDataItem.identifier, false)
                childFragmentManager.run {
                    // Committing a dialog after the state is saved makes the FragmentManager
                    // throw, so the case is logged to Crashlytics instead.
                    if (!this@EditAssignmentConsumptionFragment.isStateSaved) {
                        // A maxQuantity of 0 becomes a cap of 99, while e.g. 5 stays 5; a null
                        // customTag is passed as an empty string.
                        val bundle = ConsumptionQuantityDialog.generateArgs(addonDataItem.addonItemId, addonDataItem.titleText, addonDataItem.quantity, if (addonDataItem.maxQuantity == 0) 99 else addonDataItem.maxQuantity, addonDataItem.customTag ?: "")
                        // Reusing the dialog found by tag and checking isAdded keeps repeated
                        // clicks from showing a second dialog.
                        val dialog = (findFragmentByTag("consumption_quantity_dialog") as? DialogFragment) ?: ConsumptionQuantityDialog()
                        if (!dialog.isAdded) {
                            dialog.arguments = bundle
                            dialog.show(this, "consumption_quantity_dialog")
                        }
                    } else {
                        FirebaseCrashlytics.getInstance()
                            .recordException(Throwable("Can not show dialog. Fragment state is saved. ${this@EditAssignmentConsumptionFragment}"))
                    }
                }
            } else {
                chosenQuantity(addonDataItem.addonItemId, presetQuantity, addonDataItem.customTag, addonDataItem.customTag != null, addonDataItem.titleText)
            }
        } else {
            adapter.switchAddonItem(addonDataItem.identifier, true)
        }
    }

    private fun notifyConfirmButton() {
        if (this.isResumed) {
            (activity as? BaseConfirmActivity)?.notifyConfirmButton(
                presenter.assignmentConsumption.documentId == -1L || adapter.hasChanges(),
                this::onConfirmClicked
            )
        }
    }

    private fun onConfirmClicked() {
        // The selection is read on the calling thread before the work moves to the default
        // dispatcher.
        val copy = adapter.getSelectedItems()
        launchOnDefault {
            // Standard items are sorted by addonId and given an empty string as their third value.
            val standardItems = copy
                .filterIsInstance<EditAssignmentConsumptionAdapter.SavedDataItem.AddonItem>()
                .map { AssignmentConsumption.AddonItem(it.quantity, it.id, "") }
                .sortedBy { it.addonId }
            // Custom items are keyed by id, so if two share an id, toMap keeps the later one.
            val customItems = copy
                .filterIsInstance<EditAssignmentConsumptionAdapter.SavedDataItem.CustomItem>()
                .map { it.id to AssignmentConsumption.CustomAddonItem(it.id, it.title, it.quantity) }
                .toMap()

            presenter.createNewConsumptionOrUpdateOldOne(
                standardItems,
                customItems
            )
            // The activity is finished on the main thread, only after the presenter call has
            // returned.
            withMainContext {
                activity?.finish()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_flex_list_simple
    }

    companion object {
        /**
         * The keys written here must match the ones that assignmentId and addonType read.
         */
        fun newInstance(addonType: AddonType, assignmentId: Long): EditAssignmentConsumptionFragment {
            val bundle = Bundle()
            bundle.putSerializable("addonType", addonType)
            bundle.putLong("assignment_id", assignmentId)

            val fragment = EditAssignmentConsumptionFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
