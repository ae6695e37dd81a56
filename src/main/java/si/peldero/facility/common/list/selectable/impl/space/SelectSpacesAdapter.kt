/*
 * Backs a selectable list of spaces split into a custom group and a normal group, optionally
 * topped by a row for adding a custom space. initSpaceItems builds the rows from a map of
 * translated space names plus the initial or saved selection and hands them to initItems.
 * getFilteredList and getSortedList then shape what is shown, using view types 0 to 4 to tell row
 * kinds apart. onAttachedToRecyclerView sets the language and fallback title, which must happen
 * before space rows are built, since reading an unset lateinit throws.
 */
package si.peldero.facility.common.list.selectable.impl.space

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceWrapper
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListAdapter.DataItem
import si.peldero.facility.common.list.FlexListAdapter.ViewHolder
import si.peldero.facility.common.list.extension.SelectExtension
import si.peldero.facility.common.list.saved_state.SavedStateHandler
import si.peldero.facility.common.list.selectable.impl.CommonSelectableDataItem
import si.peldero.facility.common.list.selectable.impl.CommonSelectableViewHolder
import si.peldero.facility.common.list.selectable.impl.CustomSelectableDataItem
import si.peldero.facility.common.list.selectable.impl.CustomSelectableViewHolder

class SelectSpacesAdapter(
    private val onItemClickListener: (Long) -> Unit,
    val onAddCustomItemListener: (String) -> Unit,
    val onOpenCustomItemListener: () -> Unit,
    val onCloseCustomItemListener: () -> Unit,
    private val searchOpenedListener: () -> Boolean
) : FlexListAdapter<DataItem, FlexListAdapter.ViewHolder<DataItem>>() {
    /**
     * Selection helper bound to this adapter; addCustomSpaceItem toggles newly added custom spaces
     * through it.
     */
    val selectExtension: SelectExtension<DataItem> = SelectExtension(this)
    /**
     * Registered with the base adapter in init; initSpaceItems reads the custom spaces it restored
     * from a saved Bundle.
     */
    val savedSateHandler = SelectedSpacesStateHandler()

    /**
     * Key into each space's translation map when choosing a row title.
     */
    private lateinit var languageId: String

    override var filterPredicate: ((DataItem) -> Boolean)? = null
    override var sortComparator: Comparator<DataItem>? = null

    /**
     * Title used for a space whose translation map has no entry for languageId.
     */
    private lateinit var unknownText: String
    /**
     * Must be set before initSpaceItems, because only then are the add row and the custom group
     * header created.
     */
    var allowCustomItems = false

    init {
        addSavedSateHandler(savedSateHandler as SavedStateHandler<DataItem, Parcelable>)
    }

    /**
     * View types: 1 is the add row, 2 the spaces header, 3 the custom header, 4 a custom space,
     * and anything else a normal space; both selectable holders pass the clicked item's identifier
     * to onItemClickListener.
     */
    override fun getViewHolder(view: View, viewType: Int): ViewHolder<DataItem> =
        when (viewType) {
            1 -> NewCustomSpaceHolder(view)
            2, 3 -> SpaceGroupViewHolder(view)
            4 -> CustomSelectableViewHolder(view, { item -> onItemClickListener.invoke(item.identifier) })
            else -> CommonSelectableViewHolder(view, { item -> onItemClickListener.invoke(item.identifier) })
        } as ViewHolder<DataItem>



    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        languageId = sharedPreferences.getLanguageId()
        unknownText = TranslationUtil.getString(recyclerView.context, R.string.unknown)

        val outValue = recyclerView.context.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
        val selectableItemBackground = outValue.getResourceId(0, 0)
        outValue.recycle()
    }

    /**
     * Starts from the base filter result, then drops headers left with no rows. For example, if a
     * search matches only custom spaces, no type 0 row remains, so the type 2 header is removed
     * too.
     */
    override fun getFilteredList(constraint: CharSequence?, dataList: List<DataItem>): List<DataItem> {
        var filteredList = super.getFilteredList(constraint, dataList)

        // Hide group headers that have no items below them
        if (filteredList.none { it.viewType == 0 }) {
            filteredList = filteredList.filterNot { it.viewType == 2 }
        }
        if (filteredList.none { it.viewType == 4 }) {
            filteredList = filteredList.filterNot { it.viewType == 3 }
        }
        // No "add custom space" item while searching
        if (!constraint.isNullOrEmpty() || searchOpenedListener.invoke()) {
            filteredList = filteredList.filterNot { it.viewType == 1 }
        }
        return filteredList
    }

    /**
     * Rebuilds the list as add row, custom header, custom spaces by title, spaces header, then
     * normal spaces in their incoming order. Items of any other class are dropped, and if two rows
     * of the same single kind appear, the later one wins.
     */
    override fun getSortedList(dataList: List<DataItem>): List<DataItem> {
        val spacesList = mutableListOf<DataItem>()
        val customSpacesList = mutableListOf<DataItem>()
        var addCustomSpace: DataItem? = null
        var addSpaceGroup:DataItem? = null
        var addCustomGroup:DataItem? = null

        dataList.forEach {
            when {
                it is NewCustomSpaceDataItem -> addCustomSpace = it
                it is SpaceGroupNameDataItem && it.viewType == 2 -> addSpaceGroup = it
                it is SpaceGroupNameDataItem && it.viewType == 3 -> addCustomGroup = it
                it is CommonSelectableDataItem -> spacesList.add(it)
                it is CustomSelectableDataItem -> customSpacesList.add(it)
            }
        }
        // listOfNotNull leaves out rows that were never created, for example both custom rows when
        // allowCustomItems is false.
        val sortedList: List<DataItem> =
            listOfNotNull(addCustomSpace, addCustomGroup) +
                    customSpacesList.sortedBy { it as CustomSelectableDataItem; it.title } +
                    listOfNotNull(addSpaceGroup) + spacesList
        return sortedList
    }

    /**
     * Creates the header rows and then appends custom and normal space rows inside initItems, on
     * the main dispatcher.
     */
    fun initSpaceItems(
        context: Context,
        spaceMap: Map<String, Map<String, String>>?,
        initialSelectedSpaces: List<SpaceWrapper>?,
        loadedSpaceMap: Map<Long, Space>,
        savedInstanceState: Bundle?
    ) {
        launchOnMain {
            initItems(savedInstanceState) {
                listOfNotNull<DataItem>(
                    NewCustomSpaceDataItem(false, onAddCustomItemListener, onOpenCustomItemListener, onCloseCustomItemListener, 1).takeIf { allowCustomItems },
                    SpaceGroupNameDataItem(TranslationUtil.getString(context, R.string.spaces), 2),
                    SpaceGroupNameDataItem(TranslationUtil.getString(context, R.string.custom_space), 3).takeIf { allowCustomItems },
                ).toMutableList().also {
                    // Without a saved state the initially selected spaces are used
                    val theList =
                        savedSateHandler.getSavedItems(savedInstanceState)
                            .let { saved -> if (savedInstanceState == null) initialSelectedSpaces else saved }
                            ?.filterIsInstance<SpaceWrapper.Custom>()

                    // A restored custom space is marked selected only if initialSelectedSpaces
                    // holds a selected custom entry with the same title, so saved state alone does
                    // not mark it selected.
                    theList?.forEach { cust ->
                        val selected = initialSelectedSpaces?.any { it is SpaceWrapper.Custom && it.title == cust.title && it.isSelected } ?: false
                        val item = CustomSelectableDataItem(cust.title, cust.name, isSelected = selected, viewType = 4)
                        it.add(item)
                    }

                    if (spaceMap != null) {
                        val items = spaceMap.map { each ->
                            val idMy = each.key.toLong()
                            val title = each.value[languageId] ?: unknownText
                            val selected = initialSelectedSpaces?.any { it is SpaceWrapper.Normal && it.id == idMy } ?: false
                            CommonSelectableDataItem(idMy, title, isSelected = selected)
                        }

                        // Normal spaces are ordered by sector, then by order, then by id. A space
                        // missing from loadedSpaceMap gets MAX_VALUE for both, so it sorts after
                        // every known one; two spaces in sector 5 with orders 2 and 1 come out
                        // with order 1 first.
                        val comparatorSectorId = object : Comparator<CommonSelectableDataItem> {
                            override fun compare(p0: CommonSelectableDataItem?, p1: CommonSelectableDataItem?) =
                                compareValues(loadedSpaceMap[p0?.id]?.id_sector ?: Long.MAX_VALUE, loadedSpaceMap[p1?.id]?.id_sector ?: Long.MAX_VALUE)
                        }

                        val comparatorOrder = object : Comparator<CommonSelectableDataItem>{
                            override fun compare(p0: CommonSelectableDataItem?, p1: CommonSelectableDataItem?): Int =
                                comparatorSectorId.compare(p0, p1).takeIf { it != 0 }
                                    ?: compareValues(loadedSpaceMap[p0?.id]?.order ?: Int.MAX_VALUE, loadedSpaceMap[p1?.id]?.order ?: Int.MAX_VALUE)
                        }

                        // The id is the final tie-break, so spaces with equal sector and order
                        // keep a fixed order.
                        val comparator = object : Comparator<CommonSelectableDataItem>{
                            override fun compare(p0: CommonSelectableDataItem?, p1: CommonSelectableDataItem?): Int =
                                comparatorOrder.compare(p0, p1).takeIf { it != 0 } ?: compareValues(p0?.id, p1?.id)
                        }

                        it.addAll(
                            items.sortedWith(comparator)
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs on dispatcher: adds an unselected custom row, toggles its selection, closes the add
     * row's input and then notifies the list.
     */
    fun addCustomSpaceItem(itemTag: String, title: String){
        launchOn(dispatcher) {
            val customSpaceItem = CustomSelectableDataItem(itemTag, title, isSelected = false, viewType = 4)
            addItem(false) { customSpaceItem }
            selectExtension.toggle(customSpaceItem.identifier, false)
            // The row is changed in place through apply, so the same object stays in the list with
            // its flag reset.
            updateItem({ it is NewCustomSpaceDataItem }, false) { oldItem ->
                oldItem.apply { (this as NewCustomSpaceDataItem).isAddCustomTagOpened = false }
            }
            notifyDataChanged()
        }
    }

    /**
     * Opens or closes the add row's input on the main dispatcher by setting its flag in place.
     */
    fun switchNewCustomSpaceItem(isAddCustomTagOpened: Boolean) {
        launchOnMain { updateItem({ it is NewCustomSpaceDataItem }) { oldItem -> oldItem.apply { (this as NewCustomSpaceDataItem).isAddCustomTagOpened = isAddCustomTagOpened } } }
    }

    /**
     * Matches getViewHolder: types 2 and 3 share the group layout, and custom and normal spaces
     * share the selectable layout.
     */
    override fun getLayoutRes(viewType: Int) = when (viewType) {
        1 -> R.layout.add_custom_consumption_item_layout
        2, 3 -> R.layout.item_space_group
        4 -> R.layout.item_space_selectable
        else ->  R.layout.item_space_selectable
    }

    companion object {
    }

}
