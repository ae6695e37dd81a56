/*
 * Drives a RecyclerView list for editing one assignment's consumption. The list has a row for
 * entering a new custom item, then custom items, then regular addon items with quantities.
 * initAddonItems builds the rows from the assignment's consumption and the master list, and can
 * override quantities with a selection restored from a Bundle; later calls change quantities, add
 * custom items, open or close the new-item editor, or pick which row shows its numbers. Each
 * quantity change is mirrored into selectedDataItems, keyed by item identifier, while
 * initialSelection keeps the loaded state, so hasChanges compares the two and onSaveInstanceState
 * saves the current one. The adapter must be attached to its RecyclerView before initAddonItems,
 * because building regular rows reads languageId, which is set on attach.
 */
package si.peldero.facility.tasks.materialconsumption

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnMain
import si.peldero.common.utils.withMainContext
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.consumption.addedit.AddonDataItem
import si.peldero.facility.consumption.addedit.AddonViewHolder

class EditAssignmentConsumptionAdapter(
    addonType: AddonType = AddonType.MINIBAR,
    val onItemClickListener: (item: AddonDataItem, position: Int) -> Unit,
    val onAddCustomItemListener: (String) -> Unit,
    val onOpenCustomItemListener: () -> Unit,
    val onCloseCustomItemListener: () -> Unit,
    private val searchOpenedListener: () -> Boolean
) : FlexListAdapter<FlexListAdapter.DataItem, FlexListAdapter.ViewHolder<FlexListAdapter.DataItem>>() {

    /**
     * Set in onAttachedToRecyclerView and read when regular rows are built, so reading it before
     * the adapter is attached throws for an uninitialized lateinit property.
     */
    lateinit var languageId: String
    /**
     * Resource id of the theme's selectableItemBackground, handed to every row; it stays 0 until
     * attach, or if the theme lacks the attribute.
     */
    private var selectableBgResId = 0

    /**
     * Selection as it was when the rows were built, keyed by the row's identifier; hasChanges
     * compares the current selection against it.
     */
    private val initialSelection = mutableMapOf<Long, SavedDataItem>()
    /**
     * Current selection, keyed the same way, updated on every quantity change and written to the
     * Bundle on save; custom items stay here even at quantity zero.
     */
    private val selectedDataItems = mutableMapOf<Long, SavedDataItem>()

    /**
     * The new-item row gets the custom-item layout, and every other view type shares the
     * count-item layout.
     */
    override fun getLayoutRes(viewType: Int): Int {
        return when (viewType) {
            NEW_EXTRA_ADDON_VIEW_TYPE -> R.layout.add_custom_consumption_item_layout
            else -> R.layout.consumption_count_item
        }
    }

    override fun getFilteredList(
        sequence: CharSequence?,
        dataList: List<DataItem>
    ): List<DataItem> {
        // The base filtering runs first; this override only decides whether the new-item row
        // survives.
        val list = super.getFilteredList(sequence, dataList)
        // The new-item row stays only while the search text is empty and the search is closed. For
        // example, opening search with no text yet already hides it.
        return when {
            sequence.isNullOrEmpty() && !searchOpenedListener() -> list
            else -> list.filter { it.viewType != NEW_EXTRA_ADDON_VIEW_TYPE }
        }
    }

    // The "new item" row comes first, then custom items, then regular addon items
    override fun getSortedList(dataList: List<DataItem>): List<DataItem> {
        // Only the last NewAddonDataItem seen is kept, and items that are neither a
        // NewAddonDataItem nor an AddonDataItem are dropped from the result.
        var firstItem: DataItem? = null
        val customList = mutableListOf<AddonDataItem>()
        val otherList = mutableListOf<AddonDataItem>()
        dataList.forEach {
            when {
                it is NewAddonDataItem -> firstItem = it
                it is AddonDataItem && it.customTag != null -> customList.add(it)
                it is AddonDataItem -> otherList.add(it)
            }
        }
        // Both groups are sorted by titleText, so the order of dataList does not matter;
        // listOfNotNull leaves out the new-item row when none was found.
        return listOfNotNull(firstItem) + customList.sortedBy { it.titleText } + otherList.sortedBy { it.titleText }
    }

    /**
     * Both stay null; ordering and filtering come from the getSortedList and getFilteredList
     * overrides above.
     */
    override val filterPredicate: ((DataItem) -> Boolean)? = null
    override val sortComparator: Comparator<DataItem>? = null

    /**
     * Parcelable snapshot of one selected row, used both for the saved Bundle and as the values
     * compared in hasChanges.
     */
    sealed class SavedDataItem : Parcelable {
        class AddonItem(val id: Long, val quantity: Int) : SavedDataItem() {
            override fun describeContents(): Int = 0
            /**
             * The write order here (id, then quantity) must match the read order in CREATOR, or
             * restored values get swapped.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
                writeLong(id)
                writeInt(quantity)
            }

            /**
             * Value equality on id and quantity, so two selection maps compare equal in hasChanges
             * when their entries hold the same numbers.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is AddonItem) return false

                if (id != other.id) return false
                if (quantity != other.quantity) return false

                return true
            }

            override fun hashCode(): Int {
                // Example: id 2 and quantity 3 give 31 * 2 + 3 = 65, and equal items always give
                // equal hashes.
                var result = id.hashCode()
                result = 31 * result + quantity
                return result
            }

            override fun toString(): String = "AddonItem(id=$id, quantity=$quantity)"

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<AddonItem> = object : Parcelable.Creator<AddonItem> {
                    override fun createFromParcel(source: Parcel): AddonItem = AddonItem(
                        id = source.readLong(),
                        quantity = source.readInt()
                    )

                    override fun newArray(size: Int): Array<AddonItem?> = arrayOfNulls(size)
                }
            }
        }

        /**
         * A user-entered item identified by its custom tag instead of a master-data id, so its
         * title has to be kept as well.
         */
        class CustomItem(
            val id: String,
            val title: String,
            val quantity: Int
        ) : SavedDataItem() {
            override fun describeContents(): Int = 0
            /**
             * Writes id, title and quantity in the same order that CREATOR reads them back.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) =
                with(dest) {
                    writeString(id)
                    writeString(title)
                    writeInt(quantity)
                }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is CustomItem) return false

                if (id != other.id) return false
                if (title != other.title) return false
                if (quantity != other.quantity) return false

                return true
            }

            override fun hashCode(): Int {
                var result = id.hashCode()
                result = 31 * result + title.hashCode()
                result = 31 * result + quantity
                return result
            }

            override fun toString(): String = "CustomItem(id=$id, title=$title, quantity=$quantity)"

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<CustomItem> =
                    object : Parcelable.Creator<CustomItem> {
                        // The !! holds because writeToParcel always writes the non-null id and
                        // title properties.
                        override fun createFromParcel(source: Parcel): CustomItem = CustomItem(
                            id = source.readString()!!,
                            title = source.readString()!!,
                            quantity = source.readInt()
                        )

                        override fun newArray(size: Int): Array<CustomItem?> = arrayOfNulls(size)
                    }
            }
        }
    }

    /**
     * The two holders are typed for their own item classes, so they are cast to the shared
     * DataItem holder type the base adapter expects.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getViewHolder(
        view: View,
        viewType: Int
    ): ViewHolder<DataItem> = when (viewType) {
        NEW_EXTRA_ADDON_VIEW_TYPE -> NewAddonViewHolder(view) as ViewHolder<DataItem>
        else -> AddonViewHolder(view) as ViewHolder<DataItem>
    }

    fun setAddonType(type: AddonType) = Unit

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Must happen before initAddonItems builds regular rows, which read this value.
        languageId = sharedPreferences.getLanguageId()

        // Looks up the attribute in the RecyclerView's theme; the TypedArray is recycled right
        // after the single value is read.
        val attributes = recyclerView.context.obtainStyledAttributes(
            intArrayOf(R.attr.selectableItemBackground)
        )
        selectableBgResId = attributes.getResourceId(0, 0)
        attributes.recycle()
    }

    fun initAddonItems(
        addonType: AddonType,
        assignmentConsumption: AssignmentConsumption,
        consumptionAddonItems: List<ConsumptionAddonItem>,
        savedInstanceState: Bundle?
    ) {
        // A null savedInstanceState, or one saved before the rows were loaded (so without the
        // key), passes null and is treated as a fresh load.
        launchOnMain {
            initAddonItemsOnMain(
                if (savedInstanceState != null)
                    savedInstanceState.getParcelableArrayList(EXTRA_SELECTED_CONSUMPTION_ITEMS)
                else
                    null,
                assignmentConsumption,
                addonType,
                consumptionAddonItems
            )
        }
    }

    fun addCustomAddonItem(addonType: AddonType, itemTag: String, title: String, quantity: Int) {
        launchOn(dispatcher) {
            addCustomAddonItemOn(addonType, itemTag, quantity, title)
        }
    }

    fun switchNewAddonItem(show: Boolean) {
        launchOnMain {
            switchNewAddonItemOnMain(show)
        }
    }

    fun updateAddonItem(addonItemId: Long?, itemTag: String?, quantity: Int) {
        launchOnMain {
            updateAddonItemOnMain(itemTag, addonItemId, quantity)
        }
    }

    fun switchAddonItem(addonItemId: Long, checked: Boolean) {
        launchOnMain {
            switchAddonItemOnMain(addonItemId, checked)
        }
    }

    /**
     * Initializes the items of one addon type with DataItems representing:
     * any user-created items (and their quantities) not linked to master data;
     * any master data items (and their quantities) linked to consumption.
     * Syncs those items to the adapter's saved list.
     * Adds the master data items in the same order as they appear on the master data list, and
     * above them the user-created items (if any). savedItems is the selection restored from saved
     * state, null without one.
     */
    private suspend fun initAddonItemsOnMain(
        savedItems: List<SavedDataItem>?,
        assignmentConsumption: AssignmentConsumption,
        addonType: AddonType,
        consumptionAddonItems: List<ConsumptionAddonItem>
    ) {
        // Both maps are emptied so rows from an earlier load cannot leak into the comparison or
        // the saved state.
        initialSelection.clear()
        selectedDataItems.clear()
        initItems {
            val savedAddonItems =
                savedItems?.filterIsInstance<EditAssignmentConsumptionAdapter.SavedDataItem.AddonItem>()
            val savedCustomItems =
                savedItems?.filterIsInstance<EditAssignmentConsumptionAdapter.SavedDataItem.CustomItem>()
                    ?: emptyList()
            // Saved custom items not matched by a custom item of the consumption
            val remainingCustomItems = ArrayList(savedCustomItems)

            val items = mutableListOf<FlexListAdapter.DataItem>()

            // The new-item row is always added first and carries the three custom-item callbacks.
            items.add(
                NewAddonDataItem(
                    addNewItemListener = onAddCustomItemListener,
                    openNewItemListener = onOpenCustomItemListener,
                    closeNewItemListener = onCloseCustomItemListener
                )
            )

            items.addAll(ArrayList<AddonDataItem>().apply {
                for (customAddonItem in assignmentConsumption.customAddonItems.values) {
                    val item = AddonDataItem.newCustomItem(
                        addonType,
                        customAddonItem.addon_tag,
                        customAddonItem.quantity,
                        customAddonItem.title,
                        selectableBgResId,
                        onItemClickListener
                    )
                    // With saved state, initialSelection takes the item's quantity from the
                    // consumption before the saved quantity replaces it, so a change made before
                    // the state was saved still counts in hasChanges.
                    if (savedItems != null) {
                        syncInitialSelection(item)
                        // Saved custom items are matched to consumption items by tag; a matched
                        // one is removed from remainingCustomItems so it is not added a second
                        // time below.
                        val savedItem = savedCustomItems.firstOrNull { it.id == item.customTag }
                        if (savedItem != null) {
                            remainingCustomItems.remove(savedItem)
                        }
                        item.quantity = savedItem?.quantity ?: item.quantity
                        syncItemToSavedList(item)

                    } else {
                        // Without saved state, the loaded values are both the current and the
                        // initial selection.
                        syncItemToSavedList(item, true)
                    }
                    add(item)
                }
            })

            items.addAll(ArrayList<AddonDataItem>().apply {
                // Custom items that exist only in the saved state, that is, added before the save
                // but not yet in the consumption. They go into selectedDataItems but not
                // initialSelection, so they count as changes.
                for (savedCustomItem in remainingCustomItems) {
                    val item = AddonDataItem.newCustomItem(
                        addonType,
                        savedCustomItem.id,
                        savedCustomItem.quantity,
                        savedCustomItem.title,
                        selectableBgResId,
                        onItemClickListener
                    )
                    if (savedItems != null) {
                        syncItemToSavedList(item)
                    } else {
                        syncItemToSavedList(item, true)
                    }
                    add(item)
                }
            })

            items.addAll(ArrayList<AddonDataItem>().apply {
                for (consumptionAddonItem in consumptionAddonItems) {
                    // A master item not listed in the consumption starts at quantity 0.
                    val quantity = assignmentConsumption.addonItems.firstOrNull {
                        it.addonId == consumptionAddonItem.id
                    }?.quantity ?: 0
                    val item = AddonDataItem.newItem(
                        addonType,
                        consumptionAddonItem,
                        quantity,
                        languageId,
                        selectableBgResId,
                        onItemClickListener
                    )
                    // Same order as for custom items: initial selection first, then the saved
                    // quantity by addon item id. The saved list holds regular items only above
                    // zero, so an id missing from it means zero.
                    if (savedItems != null) {
                        // Example: consumption holds addon 7 at 2 and the saved state has no entry
                        // for 7, so initialSelection keeps 7 at 2, the row drops to 0, it leaves
                        // selectedDataItems, and hasChanges reports true.
                        syncInitialSelection(item)
                        item.quantity =
                            savedAddonItems?.firstOrNull { it.id == item.addonItemId }?.quantity
                                ?: 0
                        syncItemToSavedList(item)
                    } else {
                        syncItemToSavedList(item, true)
                    }
                    add(item)
                }
            })

            items
        }
        // Set only after all rows exist, which allows onSaveInstanceState to write the selection.
        itemsLoaded = true
    }

    private suspend fun addCustomAddonItemOn(addonType: AddonType, itemTag: String, quantity: Int, title: String) {
        // The new item goes into selectedDataItems only, not initialSelection, so adding it makes
        // hasChanges true.
        addItem(false) {
            AddonDataItem.newCustomItem(
                addonType = addonType,
                customTag = itemTag,
                quantity = quantity,
                itemTitle = title,
                selectableBgResId = selectableBgResId,
                onClickListener = onItemClickListener
            )
                .apply { syncItemToSavedList(this) }
        }
        // Close the "add custom tag" editor on the new-addon row
        updateItem({ it is NewAddonDataItem }, false) { item ->
            item?.apply { (this as NewAddonDataItem).isAddCustomTagOpened = false }
        }
        // Both edits skip the notification, so the adapter is notified once, after both are
        // applied.
        notifyDataChanged()
    }

    private suspend fun switchNewAddonItemOnMain(isAddCustomTagOpened: Boolean) {
        // Here the update is allowed to notify by itself, since it is the only edit.
        updateItem({ it is NewAddonDataItem }) {
            (it as NewAddonDataItem).isAddCustomTagOpened = isAddCustomTagOpened
            it
        }
    }

    /**
     * Sets the quantity of the matching addon item, hides its numbers and syncs it to the saved
     * list. When customTag and addonItemId are both null, nothing matches.
     */
    private suspend fun updateAddonItemOnMain(customTag: String?, addonItemId: Long?, quantity: Int) {
        // Quantity is set and numbers hidden before syncItemToSavedList, so the saved copy carries
        // both changes.
        updateItem({
            // Matches by custom tag, or by addon item id when the item has no custom tag
            it is AddonDataItem && ((it.customTag != null && it.customTag == customTag)
                    || (it.customTag == null && addonItemId != null && it.addonItemId == addonItemId))
        }) {
            // A regular item set to quantity 0 drops out of selectedDataItems through
            // syncItemToSavedList, while a custom item stays with quantity 0.
            val addonItem = it as AddonDataItem
            addonItem.quantity = quantity
            addonItem.areNumbersShown = false
            syncItemToSavedList(addonItem)
            it
        }
    }

    /**
     * Sets numbers shown for the addon with the given identifier and hides other shown numbers,
     * so at most one addon shows them after this.
     */
    private suspend fun switchAddonItemOnMain(identifier: Long, areNumbersShown: Boolean) {
        // Each row is compared by identifier. For example, with row A showing numbers and a call
        // for row B with true, B is shown and A is hidden, and notifyDataChanged runs once after
        // the loop.
        getDataList(dispatcher = dispatcher) { list ->
            list.forEach { item ->
                when {
                    // Checked before the hide branch, so the target item always gets
                    // areNumbersShown even if already shown.
                    item.identifier == identifier -> {
                        updateItem(item.identifier, false) {
                            (it as AddonDataItem).areNumbersShown = areNumbersShown
                            it
                        }
                    }
                    (item is AddonDataItem) && item.areNumbersShown -> {
                        updateItem(item.identifier, false) {
                            (it as AddonDataItem).areNumbersShown = false
                            it
                        }
                    }
                }
            }
            notifyDataChanged()
        }
    }

    /** Set once the rows are built; a selection saved before that is empty and would read back as all zero. */
    private var itemsLoaded = false

    /**
     * Before the rows are loaded, nothing is written, so a restore then starts from the
     * consumption.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (itemsLoaded) outState.putParcelableArrayList(
            EXTRA_SELECTED_CONSUMPTION_ITEMS,
            selectedDataItems.values.toMutableList().let { ArrayList(it) }
        )
        super.onSaveInstanceState(outState)
    }

    // Custom items with zero quantity are not reported as selected
    fun getSelectedItems() = selectedDataItems.values.filter {
        (it as? SavedDataItem.CustomItem)?.quantity != 0
    }

    /**
     * The same zero filter as getSelectedItems is applied before the maps are compared, with value
     * equality on the SavedDataItem entries.
     */
    fun hasChanges(): Boolean = initialSelection != selectedDataItems.filter {
        (it.value as? SavedDataItem.CustomItem)?.quantity != 0
    }

    /**
     * Uses the same rule as syncItemToSavedList but writes to initialSelection. A regular row at
     * zero is removed, and a null item changes nothing.
     */
    private suspend fun syncInitialSelection(dataItem: AddonDataItem?) {
        if (dataItem != null && (dataItem.customTag != null || dataItem.quantity > 0)) {
            val customTag = dataItem.customTag
            val savedItem = if (customTag != null)
                SavedDataItem.CustomItem(customTag, dataItem.titleText, dataItem.quantity)
            else
                SavedDataItem.AddonItem(dataItem.addonItemId, dataItem.quantity)
            // Map writes run in the main context, since callers may be on the adapter's
            // dispatcher.
            withMainContext {
                initialSelection[dataItem.identifier] = savedItem
            }
        } else if (dataItem != null) {
            withMainContext {
                initialSelection.remove(dataItem.identifier)
            }
        }
    }

    // Stores items that are custom or have a positive quantity, otherwise drops them from the saved list
    private suspend fun syncItemToSavedList(dataItem: AddonDataItem?, syncInitialSelection: Boolean = false) {
        // Example: a regular item at 3 is stored as AddonItem(id, 3), and at 0 it is removed. A
        // custom item is stored even at 0.
        if (dataItem != null && (dataItem.customTag != null || dataItem.quantity > 0)) {
            val customTag = dataItem.customTag
            val savedItem = if (customTag != null)
                SavedDataItem.CustomItem(customTag, dataItem.titleText, dataItem.quantity)
            else
                SavedDataItem.AddonItem(dataItem.addonItemId, dataItem.quantity)
            withMainContext {
                selectedDataItems[dataItem.identifier] = savedItem
                // Set only during a load without saved state, so both maps start out identical.
                if (syncInitialSelection) {
                    initialSelection[dataItem.identifier] = savedItem
                }
            }
        } else {
            removeItemFromSavedList(dataItem)
        }
    }

    /**
     * A null item leaves the map unchanged.
     */
    private suspend fun removeItemFromSavedList(dataItem: AddonDataItem?) {
        if (dataItem != null) {
            withMainContext {
                selectedDataItems.remove(dataItem.identifier)
            }
        }
    }

    companion object {
        /**
         * Any view type other than this one gets the count-item layout and AddonViewHolder.
         */
        private const val NEW_EXTRA_ADDON_VIEW_TYPE = 1
        /**
         * Bundle key under which the selection list is saved and restored.
         */
        private const val EXTRA_SELECTED_CONSUMPTION_ITEMS = "extra_selected_assignment_consumption_items"
    }
}
