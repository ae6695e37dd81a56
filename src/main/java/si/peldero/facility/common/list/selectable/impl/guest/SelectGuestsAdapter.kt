/*
 * Builds and drives a selectable, expandable guest list with three kinds of parent row: a fixed
 * "add custom guest" row, one group holding custom guests, and one group per reservation holding
 * that reservation's guests. The initial list comes from initParentDataItems, which needs the
 * locale and texts loaded in onAttachedToRecyclerView. Later edits come through setGuestItem,
 * which updates or inserts one child, expands its parent and selects it through selectExtension.
 * Two saved-state handlers are registered in init: one keeps selected children by guest id, the
 * other keeps expanded parents by id. Filtering hides parents without children, and hides the add
 * row while a search is active.
 */
package si.peldero.facility.common.list.selectable.impl.guest

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import si.peldero.common.models.Reservation
import si.peldero.common.models.Settings
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractChildDataItem
import si.peldero.facility.common.list.AbstractChildViewHolder
import si.peldero.facility.common.list.AbstractParentDataItem
import si.peldero.facility.common.list.AbstractParentViewHolder
import si.peldero.facility.common.list.FlexExpandableListAdapter
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.extension.SelectExpandableExtension
import si.peldero.facility.common.list.saved_state.CommonExpandedStateHandler
import si.peldero.facility.common.list.saved_state.SavedStateHandler
import si.peldero.facility.util.getUserLocale
import java.util.Locale

/**
 * The click callbacks are handed to the view holders, and searchOpenedListener is read during
 * filtering. multiSelect and selectAllEnabled are only forwarded to selectExtension.
 */
class SelectGuestsAdapter(
    private val onAddCustomItemListener: () -> Unit,
    private val onParentClickListener: (SelectGuestsParentDataItem, SelectGuestsParentViewHolder) -> Unit,
    private val onChildClickListener: (SelectGuestsChildDataItem) -> Unit,
    private val onChildSelectListener: (SelectGuestsChildDataItem) -> Unit,
    private val searchOpenedListener: () -> Boolean,
    multiSelect: Boolean,
    selectAllEnabled: Boolean,
) : FlexExpandableListAdapter<AbstractParentDataItem, AbstractParentViewHolder<AbstractParentDataItem>, AbstractChildDataItem, AbstractChildViewHolder<AbstractChildDataItem>>() {

    /**
     * The viewType argument is ignored, so getLayoutRes can pass any value for view type 4; the
     * same holds for getChildLayoutRes and view type 5.
     */
    override fun getParentLayoutRes(viewType: Int): Int = R.layout.select_guests_parent_item

    override fun getChildLayoutRes(viewType: Int): Int = R.layout.select_guests_child_item

    /**
     * languageId, locale, unknownText and spacePrefix are assigned only in
     * onAttachedToRecyclerView. initParentDataItems and setGuestItem read them, so calling either
     * before the adapter is attached throws UninitializedPropertyAccessException.
     */
    private lateinit var languageId: String

    private lateinit var locale: Locale

    private lateinit var unknownText: String

    private lateinit var spacePrefix: String

    /**
     * Built with this adapter as its owner. setCustomGuest and setGuest select a guest by calling
     * toggle on it with the item identifier.
     */
    val selectExtension = SelectExpandableExtension<AbstractParentDataItem, AbstractChildDataItem>(
        this,
        multiSelect,
        selectAllEnabled,
    )

    /**
     * Saves the selected children as their SavedDataItem guests, and on restore pairs each saved
     * guest with a list item of the same kind and id.
     */
    val savedStateHandler =
        object : SavedStateHandler<DataItem, SelectGuestsFragment.SavedDataItem>() {
            override val savedStateKey: String = "flex_saved_selected_state"

            // Parents and any other non-child rows map to null. A child maps to its own guest
            // object, so the saved value carries the guest's details, not just its id.
            override val transformer: (DataItem) -> SelectGuestsFragment.SavedDataItem? =
                { dataItem ->
                    (dataItem as? SelectGuestsChildDataItem)?.let { child ->
                        child.guest
                    }
                }

            // Matches on kind and id only. A saved Guest never matches a CustomGuestItem, and a
            // saved CustomGuest never matches a GuestItem, even when the ids are equal. Any other
            // item type never matches.
            override val matcher: (SelectGuestsFragment.SavedDataItem, DataItem) -> Boolean =
                { savedState, dataItem ->
                    when {
                        dataItem is SelectGuestsChildDataItem.GuestItem -> {
                            savedState is SelectGuestsFragment.SavedDataItem.Guest
                                    && (
                                    (dataItem.guest as? SelectGuestsFragment.SavedDataItem.Guest)?.let {
                                        savedState.id == it.id
                                    } == true
                                    )
                        }

                        dataItem is SelectGuestsChildDataItem.CustomGuestItem -> {
                            savedState is SelectGuestsFragment.SavedDataItem.CustomGuest
                                    && (
                                    (dataItem.guest as? SelectGuestsFragment.SavedDataItem.CustomGuest)?.let {
                                        savedState.id == it.id
                                    } == true
                                    )
                        }

                        else -> false
                    }
                }

            // Only items whose isSelected is true pass this predicate, so unselected guests leave
            // nothing in the saved state.
            override fun dataItemPredicate(item: DataItem): Boolean = item.isSelected

            // Stricter than matcher: the id and also the first name, last name, address, email and
            // phone number must all be equal. Example: saved Guest id 7 with email a, item Guest
            // id 7 with email b gives matcher true but hasState false.
            override suspend fun hasState(
                item: DataItem,
                dataItemState: SelectGuestsFragment.SavedDataItem?,
            ): Boolean {
                return when {
                    item is SelectGuestsChildDataItem.GuestItem -> {
                        dataItemState is SelectGuestsFragment.SavedDataItem.Guest
                                && (
                                (item.guest as? SelectGuestsFragment.SavedDataItem.Guest)?.let {
                                    dataItemState.id == it.id
                                            && dataItemState.firstName == it.firstName
                                            && dataItemState.lastName == it.lastName
                                            && dataItemState.address == it.address
                                            && dataItemState.email == it.email
                                            && dataItemState.phoneNumber == it.phoneNumber
                                } == true
                                )
                    }

                    item is SelectGuestsChildDataItem.CustomGuestItem -> {
                        dataItemState is SelectGuestsFragment.SavedDataItem.CustomGuest
                                && (
                                (item.guest as? SelectGuestsFragment.SavedDataItem.CustomGuest)?.let {
                                    dataItemState.id == it.id
                                            && dataItemState.firstName == it.firstName
                                            && dataItemState.lastName == it.lastName
                                            && dataItemState.address == it.address
                                            && dataItemState.email == it.email
                                            && dataItemState.phoneNumber == it.phoneNumber
                                } == true
                                )
                    }

                    else -> false
                }
            }

            // Only the selection flag is restored: the item is selected when any saved state was
            // matched and cleared when none was. The saved guest details are not copied back into
            // the item.
            override fun restoreDataItemState(
                item: DataItem,
                dataItemState: SelectGuestsFragment.SavedDataItem?,
            ) {
                item.isSelected = dataItemState != null
            }
        }

    /**
     * Expanded parents are stored by id only, so a parent is re-expanded after recreation whenever
     * a parent with the same id exists again.
     */
    private val expandedSavedHandler = CommonExpandedStateHandler<SelectGuestsParentDataItem>(
        { dataItem -> CommonExpandedStateHandler.SavedState(dataItem.id) },
        { savedState, dataItem -> savedState.id == dataItem.id },
    )

    init {
        // The casts widen each handler's generic types so both fit the one registration method.
        // They are unchecked at runtime.
        addSavedSateHandler(savedStateHandler as SavedStateHandler<DataItem, Parcelable>)
        addSavedSateHandler(expandedSavedHandler as SavedStateHandler<DataItem, Parcelable>)
    }

    // View types: 3 = "add custom guest" row, 4 = guest parent, 5 = guest child
    override fun getLayoutRes(viewType: Int): Int {
        return when (viewType) {
            3 -> R.layout.new_custom_guests_parent_item
            // The arguments 1 and 2 have no effect, because both layout getters return fixed
            // layouts.
            4 -> getParentLayoutRes(1)
            5 -> getChildLayoutRes(2)
            else -> super.getLayoutRes(viewType)
        }
    }

    override fun getParentViewHolder(
        view: View,
        viewType: Int,
    ): AbstractParentViewHolder<AbstractParentDataItem> {
        // The holder is cast to the adapter's generic parent holder type so it matches the
        // override's signature.
        return SelectGuestsParentViewHolder(view, onParentClickListener) as
                AbstractParentViewHolder<AbstractParentDataItem>
    }

    override fun getChildViewHolder(
        view: View,
        viewType: Int,
    ): AbstractChildViewHolder<AbstractChildDataItem> {
        return SelectGuestsChildViewHolder(
            view,
            onChildClickListener,
            onChildSelectListener
        ) as
                AbstractChildViewHolder<AbstractChildDataItem>
    }

    /**
     * View types 3, 4 and 5 get this screen's holders. Every other type is left to the superclass,
     * and the whole result is cast to the adapter's base holder type.
     */
    override fun getViewHolder(view: View, viewType: Int): FlexListAdapter.ViewHolder<DataItem> {
        return when (viewType) {
            3 -> {
                NewCustomGuestsParentViewHolder(
                    view,
                    onAddCustomItemListener,
                )
            }

            4 -> getParentViewHolder(view, viewType)

            5 -> getChildViewHolder(view, viewType)

            else -> super.getViewHolder(view, viewType)
        } as FlexListAdapter.ViewHolder<DataItem>
    }

    /**
     * Returned as-is by getParentSortComparator and getChildSortComparator; both start null.
     */
    private var parentSortComparator: Comparator<AbstractParentDataItem>? = null

    private var childSortComparator: Comparator<AbstractChildDataItem>? = null

    override fun getParentSortComparator(): Comparator<AbstractParentDataItem>? {
        return parentSortComparator
    }

    override fun getChildSortComparator(): Comparator<AbstractChildDataItem>? {
        return childSortComparator
    }

    /**
     * Keeps the add row (view type 3) at all times, and keeps any other parent only if it has at
     * least one child. So the custom guests group stays hidden until it holds a guest, and a
     * reservation with no guests is never shown. No child filter is set.
     */
    private var parentFilterPredicate: ((dataItem: AbstractParentDataItem) -> Boolean)? = { it.viewType == 3 || it.childList.isNotEmpty() }
    private var childFilterPredicate: ((dataItem: AbstractChildDataItem) -> Boolean)? = null

    override fun getParentFilterPredicate(): ((dataItem: AbstractParentDataItem) -> Boolean)? =
        parentFilterPredicate

    override fun getChildFilterPredicate(): ((dataItem: AbstractChildDataItem) -> Boolean)? =
        childFilterPredicate

    /**
     * Reads the user locale, the language id from sharedPreferences and the two translated strings
     * once per attach. The list items built afterwards use these values.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        locale = recyclerView.context.getUserLocale()
        languageId = getLanguageId(sharedPreferences)
        unknownText = TranslationUtil.getString(recyclerView.context, R.string.unknown)
        spacePrefix = TranslationUtil.getString(recyclerView.context, R.string.space)
    }

    override fun getFilteredList(
        sequence: CharSequence?,
        dataList: List<DataItem>,
    ): List<DataItem> {
        // The superclass filter runs first. The add row is then removed when there is query text
        // or the search is open. Example: an empty query with the search opened removes it; a null
        // query with the search closed keeps it.
        val filteredDataList = super.getFilteredList(sequence, dataList)

        return when {
            !sequence.isNullOrEmpty() || searchOpenedListener.invoke() -> {
                filteredDataList.filterNot { it.viewType == 3 }
            }

            else -> filteredDataList
        }
    }

    /**
     * Runs on the main dispatcher and returns the Job so the caller can wait for the list. The
     * onCreate lambda is handed to initParentItems together with savedInstanceState and builds the
     * parents in a fixed order: the add row, the custom guests group, then one group per
     * reservation in the given order.
     */
    fun initParentDataItems(
        context: Context,
        reservations: List<Reservation>,
        selectedGuests: ArrayList<SelectGuestsFragment.SavedDataItem>?,
        savedInstanceState: Bundle?,
    ): Job = launchOnMain(
        block = {
            initParentItems(
                savedInstanceState = savedInstanceState,
                onCreate = {
                    mutableListOf<AbstractParentDataItem>().apply {

                        val newCustomGuestsParentItem =
                            NewCustomGuestsParentDataItem.new(
                                context = context,
                                titleRes = R.string.add_custom_guest,
                                viewType = 3,
                            )

                        add(newCustomGuestsParentItem)


                        // The custom guests group is built only from the CustomGuest entries in
                        // selectedGuests. When selectedGuests is null or holds no custom guests,
                        // the group is empty and parentFilterPredicate hides it.
                        val customGuestsParent =
                            SelectGuestsParentDataItem.newCustom(
                                context = context,
                                resId = R.string.custom_guests,
                                viewType = 4,
                            ).apply {
                                childList = selectedGuests?.filterIsInstance<SelectGuestsFragment.SavedDataItem.CustomGuest>()
                                    ?.map {
                                        // This sets isExpanded on the group (the apply receiver),
                                        // so the group opens only when at least one custom guest
                                        // is mapped.
                                        isExpanded = true
                                        SelectGuestsChildDataItem.CustomGuestItem.new(
                                            guest = it,
                                            spacePrefix = spacePrefix,
                                        )
                                    }?.toMutableList() ?: mutableListOf()
                            }

                        add(customGuestsParent)

                        val reservationItems = mutableListOf<AbstractParentDataItem>().apply {
                            reservations.forEach { reservation ->
                                add(
                                    SelectGuestsParentDataItem.new(
                                        reservation = reservation,
                                        locale = locale,
                                    ).apply {
                                        // Each reservation guest is looked up among the selected
                                        // Guest entries by id. A match is built from the saved
                                        // guest data, not the reservation's copy, and expands the
                                        // reservation group. Guests with no match are built from
                                        // the reservation.
                                        this.childList = reservation.guests.map {
                                            // if selected
                                            val selectedChild = selectedGuests?.filterIsInstance<SelectGuestsFragment.SavedDataItem.Guest>()?.firstOrNull { selectedChild ->
                                                selectedChild.id == it.id
                                            }

                                            if (selectedChild != null) {
                                                isExpanded = true
                                                SelectGuestsChildDataItem.GuestItem.new(
                                                    guest = selectedChild,
                                                    spacePrefix = spacePrefix,
                                                )
                                            } else {
                                                // The group path is looked up in
                                                // Settings.spaces_lang, first by the reservation's
                                                // space id as a string, then by languageId. It falls
                                                // back to "/" when the map is null, the space is
                                                // missing or the language is missing.
                                                val reservationPathArray = Settings.spaces_lang
                                                val reservationPathAll =
                                                    reservationPathArray?.get(reservation.id_space.toString())
                                                val reservationPath = reservationPathAll?.get(languageId) ?: "/"
                                                SelectGuestsChildDataItem.GuestItem.new(
                                                    guest = it,
                                                    reservation = reservation,
                                                    spacePrefix = spacePrefix,
                                                    group = reservationPath,
                                                    unknownText = unknownText,
                                                )
                                            }
                                        }.toMutableList()
                                    }
                                )
                            }
                        }

                        addAll(reservationItems)
                    }
                },
            )
        },
    )

    /**
     * Dispatches on the kind of guest and returns the launched Job.
     */
    fun setGuestItem(
        guestInfo: SelectGuestsFragment.SavedDataItem,
    ) = launchOnMain(
        block = {
            when (guestInfo) {
                is SelectGuestsFragment.SavedDataItem.Guest -> {
                    setGuest(guestInfo)
                }

                is SelectGuestsFragment.SavedDataItem.CustomGuest -> {
                    setCustomGuest(guestInfo)
                }
            }
        },
    )

    /**
     * Looks for an existing custom guest child with the same id under the parent with view type 4.
     * If found, it is updated with the new data; otherwise a new unselected CustomGuestItem is
     * created. The parent is expanded either way. Because notifyChange is false, onComplete does
     * the refresh. An item that is not yet selected is toggled on through selectExtension. If the
     * item is null or already selected, notifyDataChanged is called on Main instead.
     */
    private suspend fun setCustomGuest(guest: SelectGuestsFragment.SavedDataItem.CustomGuest) {
        setChildItem(
            predicate = { dataItem ->
                dataItem is SelectGuestsChildDataItem.CustomGuestItem && (dataItem.guest as SelectGuestsFragment.SavedDataItem.CustomGuest).id == guest.id
            },
            parentItemPredicate = {
                it is SelectGuestsParentDataItem && it.viewType == 4
            },
            notifyChange = false,
            onComplete = {
                if (it != null && !it.isSelected) {
                    selectExtension.toggle(it.identifier, true)
                } else {
                    notifyDataChanged(Dispatchers.Main)
                }
            },
            onCompleteDispatcher = dispatcher,
            updateParentFunction = {
                it.isExpanded = true
                it
            },
            function = { dataItem ->
                (dataItem as? SelectGuestsChildDataItem)?.update(guest) ?: SelectGuestsChildDataItem.CustomGuestItem.new(
                    guest,
                    spacePrefix,
                    false,
                    5,
                )
            }
        )
    }

    /**
     * Same flow as setCustomGuest, matching GuestItem children by id. It passes no
     * parentItemPredicate. A newly created GuestItem gets no reservation, group or unknownText,
     * unlike the children built in initParentDataItems.
     */
    private suspend fun setGuest(guest: SelectGuestsFragment.SavedDataItem.Guest) {
        setChildItem(
            predicate = { dataItem ->
                dataItem is SelectGuestsChildDataItem.GuestItem && (dataItem.guest as SelectGuestsFragment.SavedDataItem.Guest).id == guest.id
            },
            notifyChange = false,
            onComplete = {
                if (it != null && !it.isSelected) {
                    selectExtension.toggle(it.identifier, true)
                } else {
                    notifyDataChanged(Dispatchers.Main)
                }
            },
            onCompleteDispatcher = dispatcher,
            updateParentFunction = {
                it.isExpanded = true
                it
            },
            function = { dataItem ->
                ((dataItem as? SelectGuestsChildDataItem)?.update(guest) ?: SelectGuestsChildDataItem.GuestItem.new(
                    guest = guest,
                    spacePrefix = spacePrefix,
                    isSelected = false,
                ))
            }
        )
    }

    companion object
}
