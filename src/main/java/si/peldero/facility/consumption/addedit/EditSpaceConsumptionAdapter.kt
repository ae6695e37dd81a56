/*
 * Builds the list rows for consumption add-ons of one AddonType, each row with a quantity, and
 * tracks which items hold a quantity above zero. Two maps keyed by row identifier hold
 * SavedDataItem entries: initialSelection records the quantities the screen started from and
 * selectedDataItems the current ones, so hasChanges can compare them. initAddonItems fills both
 * maps and updateAddonItem keeps the current map in step. onSaveInstanceState writes the current
 * map to a Bundle, which a later initAddonItems reads back. Map changes are made inside
 * withMainContext.
 */
package si.peldero.facility.consumption.addedit

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.parcel.Parcelize
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.launchOnMain
import si.peldero.common.utils.withMainContext
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class EditSpaceConsumptionAdapter(
    var addonType: AddonType = AddonType.MINIBAR,
    val onItemClickListener: ((AddonDataItem, Int) -> Unit)
) : FlexListAdapter<AddonDataItem, AddonViewHolder>() {

    /**
     * Read by initAddonItems when building rows, so onAttachedToRecyclerView must have set it
     * first or access throws UninitializedPropertyAccessException.
     */
    lateinit var languageId: String
    /**
     * Theme's selectableItemBackground resource, 0 until attached or when the attribute is unset;
     * handed to every new row.
     */
    private var selectableBgResId: Int = 0
    /**
     * Holds only quantities above zero, so an item set back to zero and one never picked compare
     * equal in hasChanges.
     */
    private val initialSelection: MutableMap<Long, SavedDataItem> = mutableMapOf()
    private val  selectedDataItems: MutableMap<Long, SavedDataItem> = mutableMapOf()

    override val sortComparator: Comparator<AddonDataItem> = compareBy(AddonDataItem::sortOrder)

    override val filterPredicate: ((AddonDataItem) -> Boolean)? = null

    override fun getLayoutRes(viewType: Int): Int = R.layout.consumption_count_item

    override fun getViewHolder(view: View, viewType: Int) = AddonViewHolder(view)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        languageId = getLanguageId(sharedPreferences)
        val array = recyclerView.context.obtainStyledAttributes(
            intArrayOf(R.attr.selectableItemBackground)
        )
        selectableBgResId = array.getResourceId(0, 0)
        // The TypedArray must be recycled once its value is read.
        array.recycle()
    }

    /** Set once the rows are built; a selection saved before that is empty and would read back as all zero. */
    private var itemsLoaded = false

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the current selection is saved; on restore initialSelection is rebuilt from the
        // quantities in addonMap.
        if (itemsLoaded) outState.putParcelableArrayList(EXTRA_SELECTED_SPACE_CONSUMPTION_ITEMS, getSelectedItems())
        super.onSaveInstanceState(outState)
    }

    /**
     * A null quantity in addonMap is read as 0.
     */
    fun initAddonItems(addonMap: Map<ConsumptionAddonItem, Int?>, savedInstanceState: Bundle?) {
        launchOnMain {
            // Both maps are cleared so a repeated call keeps no entries for add-ons missing from
            // the new addonMap.
            initialSelection.clear()
            selectedDataItems.clear()

            initItems {
                val selectedItems = savedInstanceState?.getParcelableArrayList<SavedDataItem>(EXTRA_SELECTED_SPACE_CONSUMPTION_ITEMS)

                addonMap.map { item ->
                    AddonDataItem.newItem(
                        addonType,
                        item.key,
                        item.value ?: 0,
                        languageId,
                        selectableBgResId,
                        onItemClickListener
                    ).also { newItem ->
                        if (savedInstanceState != null) {
                            // Initial selection comes from the given quantities, the current one from the saved state
                            syncInitialSelection(newItem)
                            // A saved quantity overrides the given one; the saved list holds only
                            // quantities above zero, so an id missing from it means zero.
                            newItem.quantity =
                                if (selectedItems != null) {
                                    // Example: given A→2 and a saved list [(A,3)],
                                    // initialSelection gets 2 and the row and current map get 3,
                                    // so hasChanges is true.
                                    selectedItems.find { it.id == newItem.addonItemId }?.quantity ?: 0
                                } else newItem.quantity
                            syncItemToSavedList(newItem)
                        } else {
                            // A fresh start counts the given quantity as both initial and current.
                            // Example: {A→2, B→null} puts A→2 in both maps and B in neither, so
                            // hasChanges is false.
                            syncItemToSavedList(newItem, true)
                        }
                    }
                }
            }
            itemsLoaded = true
        }
    }

    fun updateAddonItem(
        addonItemId: Long,
        quantity: Int
    ) {
        launchOnMain {
            // Rows are matched by addonItemId, not identifier; a quantity of 0 removes the entry
            // from the current map.
            updateItem({ it?.addonItemId == addonItemId }) {
                it?.quantity = quantity
                it?.areNumbersShown = false
                syncItemToSavedList(it)
                it
            }
        }
    }

    /**
     * The matching row gets areNumbersShown and every other row showing numbers is closed, so at
     * most one row shows them afterwards; one notifyDataChanged follows the loop.
     */
    fun switchAddonItem(identifier: Long, areNumbersShown: Boolean) {
        launchOnMain {
            getDataList(dispatcher = dispatcher) {
                for (item in it) {
                    if (item.identifier == identifier) {
                        updateItem(item.identifier, false) { addonItem ->
                            addonItem?.areNumbersShown = areNumbersShown
                            addonItem
                        }
                    } else if (item.areNumbersShown) {
                        updateItem(item.identifier, false) { addonItem ->
                            addonItem?.areNumbersShown = false
                            addonItem
                        }
                    }
                }
                notifyDataChanged()
            }
        }
    }

    private suspend fun syncInitialSelection(newItem: AddonDataItem?) {
        // A null item or quantity, or a quantity of 0 or below, takes the removal branch.
        if (newItem?.quantity?.let { it > 0 } == true) {
            val savedItem = SavedDataItem(newItem.addonItemId, newItem.quantity)
            withMainContext {
                initialSelection[newItem.identifier] = savedItem
            }
        } else newItem?.let {
            withMainContext {
                initialSelection.remove(it.identifier)
            }
        }
    }

    /**
     * initialItem also writes the entry to initialSelection; only the fresh-start path passes
     * true.
     */
    private suspend fun syncItemToSavedList(newItem: AddonDataItem?, initialItem: Boolean = false) {
        if (newItem?.quantity?.let { it > 0 } == true) {
            val savedItem = SavedDataItem(newItem.addonItemId, newItem.quantity)
            withMainContext {
                selectedDataItems[newItem.identifier] = savedItem
                if (initialItem) {
                    initialSelection[newItem.identifier] = savedItem
                }
            }
        } else removeItemFromSavedList(newItem)
    }

    private suspend fun removeItemFromSavedList(newItem: AddonDataItem?) {
        newItem?.let {
            withMainContext {
                 selectedDataItems.remove(it.identifier)
            }
        }
    }

    /**
     * Returns a new list, so changes by the caller do not reach the map.
     */
    fun getSelectedItems(): ArrayList<SavedDataItem> = ArrayList(selectedDataItems.values)

    /**
     * Data class equality: true only when both maps hold the same identifiers with the same id and
     * quantity.
     */
    fun hasChanges() = this.initialSelection != this.selectedDataItems

    @Parcelize
    data class SavedDataItem(val id: Long, val quantity: Int) : Parcelable

    companion object {
        const val EXTRA_SELECTED_SPACE_CONSUMPTION_ITEMS = "extra_selected_space_consumption_items"
    }

}
