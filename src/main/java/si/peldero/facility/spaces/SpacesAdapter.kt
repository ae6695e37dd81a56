/*
 * Builds an expandable RecyclerView list on FlexExpandableListAdapter, with sectors as parents and
 * spaces as children. initData builds the whole list, and the set and remove methods apply single
 * changes. All of them build items on dataDispatcher and let the base methods match, insert or
 * remove them. In TurnDown mode each space becomes a SpaceTurnDownDataItem that wraps a
 * SpaceDataItem and gets the mapUsers name map; otherwise it becomes a plain SpaceDataItem.
 * onAttachedToRecyclerView must run before any items are built, because it fills the lateinit
 * language and prefix fields that the item factories read.
 */
package si.peldero.facility.spaces

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractChildViewHolder
import si.peldero.facility.common.list.AbstractParentViewHolder
import si.peldero.facility.common.list.FlexExpandableListAdapter
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.saved_state.CommonExpandedStateHandler
import si.peldero.facility.common.list.saved_state.SavedStateHandler
import si.peldero.facility.spaces.adapter.AbstractSpaceDataItem
import si.peldero.facility.spaces.adapter.SectorDataItem
import si.peldero.facility.spaces.adapter.SectorViewHolder
import si.peldero.facility.spaces.adapter.SpaceDataItem
import si.peldero.facility.spaces.adapter.SpaceTurnDownDataItem
import si.peldero.facility.spaces.adapter.SpaceTurnDownViewHolder
import si.peldero.facility.spaces.adapter.SpaceViewHolder
import si.peldero.facility.spaces.filter.SpaceFilterUtil
import si.peldero.facility.util.getFullName

/**
 * Both click listeners are handed unchanged to the child view holders; spaceTurnDownClickListener
 * reaches only SpaceTurnDownViewHolder.
 */
class SpacesAdapter(
    private val spaceClickListener: (Long, String) -> Unit,
    private val spaceTurnDownClickListener: (Long, String) -> Unit,
) : FlexExpandableListAdapter<SectorDataItem, AbstractParentViewHolder<SectorDataItem>, AbstractSpaceDataItem, AbstractChildViewHolder<AbstractSpaceDataItem>>() {
    /**
     * Assigned in onAttachedToRecyclerView and passed to every item factory; reading it before
     * attach throws UninitializedPropertyAccessException.
     */
    internal lateinit var languageId: String
    /**
     * Stays 0 until attach; updateFilterPredicate uses it to ask SpaceFilterUtil whether a filter
     * is active for this facility.
     */
    private var facilityId: Long = 0

    /**
     * Translated short labels, filled on attach; like languageId, they throw if read before
     * attach.
     */
    internal lateinit var departurePrefix: String

    internal lateinit var emptyPrefix: String
    internal lateinit var outOfOrderPrefix: String
    internal lateinit var stayOverPrefix: String

    /**
     * Null turns child filtering off; only updateFilterPredicate replaces it.
     */
    private var childFilterPredicate: ((AbstractSpaceDataItem) -> Boolean)? = null

    override fun getChildFilterPredicate() = childFilterPredicate

    /**
     * Saves expansion by sectorId, so a restored list re-expands the sector with the same id even
     * when its item object is new.
     */
    private val expandedSavedHandler = CommonExpandedStateHandler<SectorDataItem>(
        { dataItem -> CommonExpandedStateHandler.SavedState(dataItem.sectorId) },
        { savedState, dataItem -> savedState.id == dataItem.sectorId }
    )

    /**
     * Parents are ordered by their own sortOrder, independent of the child comparator.
     */
    override fun getParentSortComparator(): Comparator<SectorDataItem> = compareBy { it.sortOrder }

    /**
     * Starts as the default comparator, so children are sorted even before updateSortOrder first
     * runs.
     */
    private var childSortComparator: Comparator<AbstractSpaceDataItem>? = SORT_COMPARATOR_DEFAULT

    override fun getChildSortComparator() = childSortComparator

    /**
     * Only sectors whose childList is non-empty pass the parent predicate.
     */
    override fun getParentFilterPredicate(): ((SectorDataItem) -> Boolean) = { it.childList.isNotEmpty() }

    /**
     * Expanding one sector is meant to collapse any other; the base adapter reads this flag.
     */
    override val onlyOneParentExpanded: Boolean
        get() = true

    init {
        // The handler is typed to SectorDataItem but the base takes generic items; because of
        // erasure this cast is not checked at runtime.
        @Suppress("UNCHECKED_CAST")
        addSavedSateHandler(expandedSavedHandler as SavedStateHandler<FlexListAdapter.DataItem, Parcelable>)
    }

    override fun getParentViewHolder(view: View, viewType: Int): AbstractParentViewHolder<SectorDataItem> {
        return SectorViewHolder(view)
    }

    override fun getParentLayoutRes(viewType: Int): Int {
        return R.layout.item_sector
    }

    /**
     * Both holder kinds are cast to the shared child holder type; this cast is also unchecked.
     */
    override fun getChildViewHolder(view: View, viewType: Int): AbstractChildViewHolder<AbstractSpaceDataItem> {
        // View type 3 is the turn-down item
        return when (viewType) {
            3 -> SpaceTurnDownViewHolder(view, spaceClickListener, spaceTurnDownClickListener)
            else -> SpaceViewHolder(view, spaceClickListener)
        } as AbstractChildViewHolder<AbstractSpaceDataItem>
    }

    /**
     * Every child view type maps to the workday layout here, while getLayoutRes gives type 3 the
     * turn-down layout.
     */
    override fun getChildLayoutRes(viewType: Int): Int {
        return R.layout.space_workday_item_new
    }

    override fun getLayoutRes(viewType: Int): Int {
        return when (viewType) {
            3 -> R.layout.space_turndown_item_new
            else -> super.getLayoutRes(viewType)
        }
    }

    /**
     * Type 3 also gets a turn-down holder through the general holder path; other types fall back
     * to the base adapter.
     */
    override fun getViewHolder(view: View, viewType: Int): ViewHolder<DataItem> {
        return when (viewType) {
            3 -> {
                SpaceTurnDownViewHolder(view, spaceClickListener, spaceTurnDownClickListener) as ViewHolder<DataItem>
            }
            else -> super.getViewHolder(view, viewType)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Both values come from the base adapter's sharedPreferences.
        languageId = getLanguageId(sharedPreferences)
        this.facilityId = getSelectedFacilityId(sharedPreferences)

        val context = recyclerView.context

        departurePrefix = TranslationUtil.getString(context, R.string.short_departure)
        emptyPrefix = TranslationUtil.getString(context, R.string.short_empty)
        stayOverPrefix = TranslationUtil.getString(context, R.string.short_stayover)
        outOfOrderPrefix = TranslationUtil.getString(context, R.string.short_outoforder)
    }

    /**
     * With no comparator the list is returned as given, in its original order.
     */
    override fun getSortedChildDataList(childDataList: List<AbstractSpaceDataItem>): List<AbstractSpaceDataItem> {
        return childSortComparator?.let { childDataList.sortedWith(it) } ?: childDataList
    }

    override fun updateFilteringParentDataItem(
        parentDataItem: SectorDataItem,
        childDataList: List<AbstractSpaceDataItem>
    ): SectorDataItem {
        // Works on the item that copyDataItem returns, not on parentDataItem itself, and recounts
        // it from the filtered children.
        return (parentDataItem.copyDataItem() as SectorDataItem).apply {
            // Turn-down items are unwrapped to their inner SpaceDataItem, and any other subtype is
            // dropped by mapNotNull. For example, two turn-down items and one plain item give
            // three SpaceDataItems.
            updateSectorCount(this@SpacesAdapter, childDataList.mapNotNull { it as? SpaceDataItem ?: (it as? SpaceTurnDownDataItem)?.spaceDataItem })
            transformSearchSequence()
        }
    }

    /**
     * Maps user id to full name; it is filled only in TurnDown mode and otherwise stays empty
     * after initData.
     */
    val mapUsers = mutableMapOf<Long, String>()

    suspend fun initData(
        state: Bundle?,
        context: Context,
        spacesType: SpacesType,
        data: Map<Sector, List<Space>>,
        flexUserMapDoc: Map<Long, FlexUser>
    ) {
        withContext(dataDispatcher) {
            // Cleared first so names from an earlier load do not remain, including after a switch
            // away from TurnDown.
            mapUsers.clear()
            if (spacesType == SpacesType.TurnDown) mapUsers.putAll(flexUserMapDoc.map { entry -> entry.key to entry.value.getFullName(context) })
            // The mapping lambda builds one SectorDataItem per map entry, each with a click
            // handler that toggles that sector.
            initParentItems(state) {
                data.map { sectorSpacesEntry ->
                    SectorDataItem.newItem(sectorSpacesEntry.key, this@SpacesAdapter) { item, holder ->
                        toggleParent(item, holder)
                    }.apply {
                        // Each space in the entry becomes one child: a turn-down item that gets
                        // mapUsers, or a plain space item.
                        childList = when (spacesType) {
                            SpacesType.TurnDown -> {
                                sectorSpacesEntry.value.map { space ->
                                    SpaceTurnDownDataItem.newItem(context, this@SpacesAdapter.sharedPreferences, spacesType, space, mapUsers, languageId)
                                }
                            }
                            else -> {
                                sectorSpacesEntry.value.map { space ->
                                    SpaceDataItem.newItem(context, this@SpacesAdapter.sharedPreferences, spacesType, space, languageId)
                                }
                            }
                        }.toMutableList()
                    }
                }.also {
                    // The comparator and predicate are refreshed before the built list goes back
                    // to initParentItems, so the new data is sorted and filtered with current
                    // settings.
                    updateSortOrder()
                    updateFilterPredicate()
                }
            }
        }
    }

    suspend fun setSectorItem(context: Context,
                              spacesType: SpacesType,
                              sector: Sector,
                              childDataList: List<Space>,
                              notifyChange: Boolean = true,
                              onComplete: (suspend (SectorDataItem?) -> Unit)? = null,
                              onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main) {
        withContext(dataDispatcher) {
            val clickHandler = { dataItem: SectorDataItem, viewHolder: SectorViewHolder ->
                toggleParent(dataItem, viewHolder)
            }
            // A sector is matched by id. An existing item only goes through updateItem with the
            // sector, and childDataList is used only when a new SectorDataItem has to be created.
            setParentItem(
                { it.sectorId == sector.id },
                notifyChange,
                onComplete, onCompleteDispatcher
            ) { sectorDataItem ->
                sectorDataItem?.updateItem(sector, this@SpacesAdapter, clickHandler)
                    ?: SectorDataItem.newItem(sector, this@SpacesAdapter, clickHandler).apply {
                        childList = when (spacesType) {
                            SpacesType.TurnDown -> {
                                childDataList.map { space ->
                                    SpaceTurnDownDataItem.newItem(
                                        context,
                                        this@SpacesAdapter.sharedPreferences,
                                        spacesType,
                                        space,
                                        mapUsers,
                                        languageId
                                    )
                                }
                            }
                            else -> {
                                childDataList.map { space ->
                                    SpaceDataItem.newItem(
                                        context,
                                        this@SpacesAdapter.sharedPreferences,
                                        spacesType,
                                        space,
                                        languageId
                                    )
                                }
                            }
                        }.toMutableList()
                    }
            }
        }
    }

    /**
     * onComplete is wrapped so it runs only for a non-null item. A child matches when its space
     * document id equals the incoming one, and its parent is found through space.id_sector.
     */
    suspend fun setSpaceItem(context: Context, spacesType: SpacesType, space: Space, notifyChange: Boolean = true, onComplete: ((AbstractSpaceDataItem) -> Unit)? = null) {
        val completed: (suspend (AbstractSpaceDataItem?) -> Unit)? = if (onComplete != null) {
            { item -> if (item != null) onComplete(item) }
        } else null
        setChildItem(
            { abstractSpaceDataItem ->
                when (spacesType) {
                    // In TurnDown mode the id is read from the wrapped spaceDataItem; a plain item
                    // of the wrong subtype never matches.
                    SpacesType.TurnDown -> abstractSpaceDataItem is SpaceTurnDownDataItem && abstractSpaceDataItem.spaceDataItem.spaceDocumentReferenceId == space.documentReference.id
                    else -> abstractSpaceDataItem is SpaceDataItem && abstractSpaceDataItem.spaceDocumentReferenceId == space.documentReference.id
                }
            },
            { sectorDataItem ->  sectorDataItem.sectorId == space.id_sector },
            notifyChange, completed
        ) { abstractSpaceDataItem ->
            when (spacesType) {
                // An item of the expected subtype is updated in place; a null or mismatched item
                // is replaced by a newly built one.
                SpacesType.TurnDown -> (abstractSpaceDataItem as? SpaceTurnDownDataItem)?.updateItem(context, this@SpacesAdapter.sharedPreferences, spacesType, space, mapUsers, languageId)
                    ?: SpaceTurnDownDataItem.newItem(context, this@SpacesAdapter.sharedPreferences, spacesType, space, mapUsers, languageId)
                else -> (abstractSpaceDataItem as? SpaceDataItem)?.updateItem(context, this@SpacesAdapter.sharedPreferences, spacesType, space, languageId)
                    ?: SpaceDataItem.newItem(context, this@SpacesAdapter.sharedPreferences, spacesType, space, languageId)
            }
        }
    }

    /**
     * As in setSpaceItem, a null result from the base removal skips onComplete.
     */
    suspend fun removeSectorItem(sector: Sector, notifyChange: Boolean = true, onComplete: ((SectorDataItem) -> Unit)? = null) {
        val completed: (suspend (SectorDataItem?) -> Unit)? = if (onComplete != null) {
            { item -> if (item != null) onComplete(item) }
        } else null
        removeParentItem(
            { sectorDataItem ->  sectorDataItem.sectorId == sector.id }, notifyChange, onComplete = completed
        )
    }

    /**
     * Uses the same subtype-and-document-id matching as setSpaceItem.
     */
    suspend fun removeSpaceItem(spacesType: SpacesType, space: Space, notifyChange: Boolean = true, onComplete: ((AbstractSpaceDataItem) -> Unit)? = null) {
        val completed: (suspend (AbstractSpaceDataItem?) -> Unit)? = if (onComplete != null) {
            { item -> if (item != null) onComplete(item) }
        } else null
        removeChildItem(
            { abstractSpaceDataItem ->
                when (spacesType) {
                    SpacesType.TurnDown -> abstractSpaceDataItem is SpaceTurnDownDataItem && abstractSpaceDataItem.spaceDataItem.spaceDocumentReferenceId == space.documentReference.id
                    else -> abstractSpaceDataItem is SpaceDataItem && abstractSpaceDataItem.spaceDocumentReferenceId == space.documentReference.id
                }
            }, notifyChange = notifyChange, onComplete = completed
        )
    }

    /**
     * Reads the global SpacesPresenter.isSortActive flag; the new comparator is used the next time
     * children are sorted.
     */
    fun updateSortOrder() {
        childSortComparator = if (SpacesPresenter.isSortActive) {
            SORT_COMPARATOR_PRIORITY
        } else {
            SORT_COMPARATOR_DEFAULT
        }
    }

    fun updateFilterPredicate() {
        // If no filter is active for facilityId, the predicate becomes null. Otherwise turn-down
        // items are checked through their inner SpaceDataItem, and any other subtype passes.
        childFilterPredicate = if (SpaceFilterUtil.isFilterActive(facilityId)) {
            { abstractItem ->
                when (abstractItem) {
                    is SpaceDataItem -> SpaceFilterUtil.matches(abstractItem)
                    is SpaceTurnDownDataItem -> SpaceFilterUtil.matches(abstractItem.spaceDataItem)
                    else -> true
                }
            }
        } else {
            null
        }
    }

    companion object {
        /**
         * Puts items with no arrival order last. For example, s1 = null and s2 = 5 gives 1, so
         * item 1 sorts after item 2, and two nulls count as equal.
         */
        private val SORT_COMPARATOR_ARRIVAL = Comparator { spaceDataItem1: AbstractSpaceDataItem, spaceDataItem2: AbstractSpaceDataItem ->
            val s1 = spaceDataItem1.sortOrderArrival
            val s2 = spaceDataItem2.sortOrderArrival

            when {
                s1 == null && s2 == null -> 0
                s1 == null -> 1
                s2 == null -> -1
                else -> s1.compareTo(s2)
            }
        }

        /**
         * Same nulls-last rule, applied to the departure order.
         */
        private val SORT_COMPARATOR_DEPARTURE = Comparator { spaceDataItem1: AbstractSpaceDataItem, spaceDataItem2: AbstractSpaceDataItem ->
            val s1 = spaceDataItem1.sortOrderDeparture
            val s2 = spaceDataItem2.sortOrderDeparture

            when {
                s1 == null && s2 == null -> 0
                s1 == null -> 1
                s2 == null -> -1
                else -> s1.compareTo(s2)
            }
        }

        /**
         * Compares by sortOrder, and uses sortOrderDefault only to break ties.
         */
        private val SORT_COMPARATOR_DEFAULT = compareBy<AbstractSpaceDataItem>({ it.sortOrder }, { it.sortOrderDefault })

        /**
         * Priority order compares status first, then arrival, then departure, and uses the default
         * order only when all of those are equal.
         */
        private val SORT_COMPARATOR_PRIORITY = (compareBy<AbstractSpaceDataItem> { it.sortOrderStatus }).then(SORT_COMPARATOR_ARRIVAL).then(SORT_COMPARATOR_DEPARTURE).then(SORT_COMPARATOR_DEFAULT)
    }
}
