/*
 * Builds a room-to-staff work-allocation screen as one expandable recycler list in which users
 * (maids) and sectors are parent items and spaces are their children. initUI asks
 * SpacesWorkAllocationPresenter to load data, and the presenter answers through
 * showWorkAllocationSpaces, which rebuilds the whole list. Tapping spaces fills
 * mapOfMaidsSelectedSpaces; dropRoomsToUser, unassignRooms and resetWorkAllocation then move child
 * items between parents by their hashed identifiers. The confirm button and auto-assign send the
 * current allocation back to the presenter, with flags blocking repeat taps until a result
 * arrives. Every list change ends in filterItems, which reapplies the search text after a 100 ms
 * delay and queues any request made while a run is busy.
 */
package si.peldero.facility.workallocation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import androidx.core.content.ContextCompat
import si.peldero.common.models.Cleanup
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.models.Status
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.removeItemIf
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseUIFragment
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.main.MainActivity
import si.peldero.facility.spaces.OnSpaceItemClicked
import si.peldero.facility.ui.RecyclerItemGridDecoration
import si.peldero.facility.util.dimenPixelSize
import si.peldero.facility.util.showIf
import si.peldero.facility.util.showYesNoDialog
import si.peldero.facility.workallocation.addmaid.AddMaidForWorkActivity
import si.peldero.facility.workallocation.items.AbstractParentItem
import si.peldero.facility.workallocation.items.AddNewUserWorkAllocationItem
import si.peldero.facility.workallocation.items.OnDropRoomsToMaidListener
import si.peldero.facility.workallocation.items.WorkAllocationCountHolder
import si.peldero.facility.workallocation.items.WorkAllocationSectorItem
import si.peldero.facility.workallocation.items.WorkAllocationSpaceItem
import si.peldero.facility.workallocation.items.WorkAllocationTitleItem
import si.peldero.facility.workallocation.items.WorkAllocationUserItem
import si.peldero.facility.workallocation.items.WorkAllocationUserSpaceItem
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

/**
 * Serves as the presenter's view, as the click target that space items call back into, and as the
 * drop target for user items; the item factories below receive this instance as their listener.
 */
class SpacesWorkAllocationFragment : BaseUIFragment(), OnSpaceItemClicked,
        SpacesWorkAllocationContract.View, OnAllocationWorkSpaceClicked, OnDropRoomsToMaidListener {


    /**
     * Both flags are true, and the search and filter callbacks onNewSearch and onNewFilter both
     * end in filterItems.
     */
    override val isFilterable: Boolean = true
    override val isSearchable: Boolean = true

    override fun showSectorsAndSpaces(cleanupType: SpacesType, mappedSpaces: Map<Sector, List<Space>>, allSectors: Map<Long, Sector>, allUsers: Map<Long, FlexUser>, spacesBundle: Bundle?) {

    }
    /**
     * Set in onCreate from the "cleanup_type" argument, falling back to Cleanup.DEFAULT_TYPE;
     * every item factory and presenter call reads it, so reading it before onCreate throws.
     */
    private lateinit var  cleanupType: SpacesType

    /**
     * Called by the presenter with a fresh allocation; it throws away the selection and
     * auto-assign state and replaces every item in the adapter.
     */
    override fun showWorkAllocationSpaces(cleanupType: SpacesType, nonAllocatedSpaces: Map<Sector, List<Space>>, allocatedSpaces: Map<FlexUser, List<Space>>, allSectors: Map<Long, Sector>, allUsers: Map<Long, FlexUser>) {
        // Rebuilt items start with isSelectedForAllocation = false, so any selection left from the
        // old list has to go too, along with its footer.
        mapOfMaidsSelectedSpaces.clear()
        hideSelectedRoomsLayout()
        // Clearing this lets the FAB offer auto-assign again once a new allocation is shown.
        autoAssignClicked = false

        // userMap is what onActivityResult uses to turn picked user ids into FlexUser objects.
        sectorMap = allSectors
        userMap = allUsers

        // Each sector becomes a parent with one WorkAllocationSpaceItem per space;
        // updateSectorStatus reads subItems, so the children must be attached before it runs.
        val nonAllocatedSectors = nonAllocatedSpaces.map { sectorEntry ->
            val sectorItem = createSectorItem(sectorEntry.key)
            val spaceItems = sectorEntry.value.map { space -> createSpaceItem(space, false) }
            sectorItem.subItems = spaceItems.toMutableList()

            updateSectorStatus(sectorItem)

            sectorItem
        }

        // updateUserStatus fills totalCount, so it has to run before the sort. For example, a user
        // with 5 spaces is listed above one with 3.
        val allocatedUsers = allocatedSpaces.map { userEntry ->
            val userItem = createWorkAllocationUserItem(userEntry.key)
            val spaceItems = userEntry.value.map { space -> createWorkAllocationUserSpaceItem(space) }
            userItem.subItems = spaceItems.toMutableList()

            updateUserStatus(userItem)
            userItem
        }.sortedByDescending { it.workAllocationCountHolder.totalCount }

        // Each addition goes in at index 0, so the final order is the reverse of the calls: the
        // assigned title, the sorted users, the add-user item, the unassigned title, then the
        // sectors.
        val allocatedUserItems = ArrayList<AbstractParentItem>()

        allocatedUserItems.addAll(0, nonAllocatedSectors)
        // Only sectors are in the list at this point, so the count is the sum of their children;
        // sectors holding 4 and 2 spaces give 6.
        allocatedUserItems.add(0, WorkAllocationTitleItem(
                getString(R.string.unassigned_rooms),
                calculateUnassignedRooms(allocatedUserItems),
                languageId,
                false,
                onButtonClicked = fun() { unassignRooms() },
                identifier = WorkAllocationTitleItem.UNASSIGNED_ROOMS_IDENTIFIER
        ))
        // Tapping this item opens the user picker through the click listener set in onCreate.
        allocatedUserItems.add(0, AddNewUserWorkAllocationItem(-2000L))
        allocatedUserItems.addAll(0, allocatedUsers)
        // calculateAssignedRooms counts only user items, so the sectors already in the list do not
        // affect this total.
        allocatedUserItems.add(0, WorkAllocationTitleItem(
                getString(R.string.assigned_rooms),
                calculateAssignedRooms(allocatedUserItems),
                languageId,
                false,
                onButtonClicked = fun() {},
                identifier = WorkAllocationTitleItem.ASSIGNED_ROOMS_IDENTIFIER
        ))

        // Replaces the wrapper's items outright; the search text typed before the reload is
        // reapplied on the next line.
        adapterWrapper.setInitialItems(allocatedUserItems)

        // A constraint still waiting in the queue is newer than the last applied one, so it takes
        // precedence.
        filterItems(pendingFilterConstraint ?: filterConstraint)

        // Only the first build finds no adapter, so the item decoration and layout manager are
        // attached once; later rebuilds would otherwise stack more decorations.
        if(recycler_view.adapter == null) {
            context?.let {
                recycler_view.addItemDecoration(
                        RecyclerItemGridDecoration(
                                it.dimenPixelSize(R.dimen.workday_item_margin),
                                it.dimenPixelSize(R.dimen.workday_item_sector_top_margin)
                        )
                )
            }
            recycler_view.layoutManager = gridLayoutManager
            recycler_view.adapter = adapterWrapper.adapter
        }

        // The subscriptions are renewed on every rebuild; resetSubscribe disposes its previous
        // subscription first.
        filterSubscribe()
        searchSubscribe()
        resetSubscribe()
    }

    @Inject
    lateinit var spacesWorkAllocationPresenter: SpacesWorkAllocationPresenter
    /**
     * Maps a user id, or UNASSIGNED_CONST_MAID_ID for spaces picked from the sector list, to the
     * spaces currently selected there. A key can stay with an empty list after its last space is
     * deselected. Every drop, unassign, reset and rebuild clears the map.
     */
    private var mapOfMaidsSelectedSpaces = mutableMapOf<Long, MutableList<Space>>()

    /**
     * Set when auto-assign is confirmed and cleared by onAutoAssignError or by the next
     * showWorkAllocationSpaces, so the FAB is ignored while a request is pending.
     */
    private var autoAssignClicked = false
    /**
     * Set on the first confirm tap and cleared by onConfirmSuccessful or onConfirmError, so repeat
     * taps send nothing.
     */
    private var confirmClicked = false

    /**
     * Replaced in onCreate from shared preferences before any item is built, and handed to every
     * item.
     */
    private var languageId = "1"

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        cleanupType = (arguments?.getSerializable("cleanup_type") as? SpacesType
                ?: Cleanup.DEFAULT_TYPE)

        // Falls back to -1 when there is no saved state or no stored value.
        lastExpandedItem = savedState?.getInt("last_expanded_item", -1) ?: -1

        languageId = sharedPreferences.getLanguageId()

        // Sector and user taps toggle expansion. The add-user item opens AddMaidForWorkActivity,
        // passing the ids of users already in the adapter. The lambda returns true for every item.
        adapterWrapper.adapter.onClickListener = { view, _, item , _ ->
            if (item is WorkAllocationSectorItem) {
                view?.let { item.animateOnClick(it) }
                adapterWrapper.toggleExpendableWrapper(item, false)
            }
            if (item is WorkAllocationUserItem) {
                view?.let { item.animateOnClick(it) }
                adapterWrapper.toggleExpendableWrapper(item, false)
            }

            if (item is AddNewUserWorkAllocationItem) {
                AddMaidForWorkActivity.startForResult(
                        this,
                        adapterWrapper.adapter.adapterItems.filterIsInstance<WorkAllocationUserItem>().map{it.user.id  },
                        cleanupType
                )
            }
            true
        }
    }

    /**
     * Adds an empty user item for each picked id that is not shown yet.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 401: maids picked in AddMaidForWorkActivity
        if (requestCode == 401 && data != null) {
            // Each user is inserted at position 1, which pushes the earlier ones down, so a
            // descending sort ends up ascending on screen. Picks named "Bo" and "Ana" are sorted
            // to Bo, Ana; Bo goes in first, then Ana takes position 1 above Bo.
            AddMaidForWorkActivity.getResultData(data)
                    .sortedByDescending { userMap[it]?.firstname?.toLowerCase() }
                    .forEach { userId ->
                        val userIdentifiers = adapterWrapper.adapter.adapterItems
                                .filterIsInstance<WorkAllocationUserItem>()
                                .map { it.model.identifier }
                        // The identifiers are re-read for each id, so a picked id that is already
                        // listed, or repeated in the result, is skipped; ids missing from userMap
                        // are also skipped by the let.
                        if (!userIdentifiers.contains(getUserIdentifier(userId))) {
                            userMap[userId]?.let { user ->
                                adapterWrapper.addParentWithIdToPosition(1, getUserIdentifier(userId), createWorkAllocationUserItem(user))
                            }
                        }
                    }
        }
    }

    companion object {

        // Key used for spaces selected from the unassigned (sector) list
        private const val UNASSIGNED_CONST_MAID_ID = -500.toLong()

        /**
         * The type is stored under the same "cleanup_type" key that onCreate reads.
         */
        fun newInstance(cleanupType: SpacesType): SpacesWorkAllocationFragment {
            val bundle = Bundle()
            bundle.putSerializable("cleanup_type", cleanupType)

            val fragment = SpacesWorkAllocationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Wraps the constraint that filterItems hands to filterChildItems.
     */
    data class SpacesFilterQuery(val query: String)

    /**
     * The presenter field is filled by the inject call, so it must come before attachView.
     */
    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        spacesWorkAllocationPresenter.attachView(this)
    }

    private var lastExpandedItem = -1

    /**
     * Built on first use from this fragment; the first use is the click listener set up in
     * onCreate.
     */
    internal val adapterWrapper by lazy {
        SpacesWorkAllocationAdapterWrapperFactory(this)()
    }
    private val gridLayoutManager by lazy {
        SpacesWorkAllocationGridLayoutFactory(this)()
    }

    private var filterConstraint = ""

    /**
     * Used only to schedule the delayed filter runs in filterItems.
     */
    private val handler: HandlerDispatcher = Handler().asCoroutineDispatcher("work_allocation_fragment-search_delay")

    /**
     * The presenter delivers its result later through showWorkAllocationSpaces or showError; the
     * saved state is passed along as args.
     */
    override fun initUI(context: Context, savedState: Bundle?) {
        spacesWorkAllocationPresenter.loadSectorsAndSpaces(
            cleanupType = cleanupType,
            userId = sharedPreferences.getUserId(),
            languageId = sharedPreferences.getLanguageId(),
            filterSpacesMy = false,
            args = savedState
        )
        recycler_view.setHasFixedSize(true)

        // The YES or NO answer comes back in onMessageDialogResult under the
        // "confirm_auto_assign_dialog" tag.
        fab.setOnClickListener {
            if (!autoAssignClicked) {
                val fm = childFragmentManager
                // When the state is already saved, the case is recorded to Crashlytics and no
                // dialog is shown.
                if (!isStateSaved) {
                    fm.showYesNoDialog(
                            "confirm_auto_assign_dialog",
                            R.string.warning,
                            R.string.question_work_assign_auto_assign
                    )
                } else {
                    FirebaseCrashlytics.getInstance().recordException(
                            Throwable("Can not show dialog. Fragment state is saved. $this")
                    )
                }
            }
        }
        // Reads the wrapper's allParentItems and allChildItems rather than adapter.adapterItems,
        // and sends every user's spaces plus the spaces still under sectors.
        btn_confirm.setOnClickListener{
            if(!confirmClicked) {
                confirmClicked = true

                val parents = adapterWrapper.allParentItems.values

                val children = adapterWrapper.allChildItems.values

                val userSpaceItems = children.filterIsInstance<WorkAllocationUserSpaceItem>()
                val sectorSpaceItems = children.filterIsInstance<WorkAllocationSpaceItem>()

                // Children are matched to parents with parent ==; a user with no spaces maps to an
                // empty list. User 7 holding spaces 3 and 9 becomes 7 to [space 3, space 9].
                val maidSpaceMap = parents.filterIsInstance<WorkAllocationUserItem>().map {userItem ->
                    userItem.user.id to userSpaceItems
                        .filter { it.parent == userItem }
                        .map { it.space }
                }.toMap()

                // The spaces of all sectors are flattened into one list.
                val unallocatedSpaces = parents.filterIsInstance<WorkAllocationSectorItem>()
                    .flatMap {sectorItem ->
                        sectorSpaceItems.filter { it.parent == sectorItem }
                            .map { it.space }
                    }

                (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
                    AnalyticsKeys.Action.SAVE,
                    AnalyticsKeys.Type.ROOM_ASSIGN,
                    AnalyticsKeys.SubType.CONFIRM_BUTTON
                )

                spacesWorkAllocationPresenter.onConfirmPressed(
                    cleanupType,
                    maidSpaceMap,
                    unallocatedSpaces
                )

                // The snackbar appears right away; the outcome arrives later through
                // onConfirmSuccessful or onConfirmError.
                Snackbar.make(
                    selected_rooms_layout,
                    R.string.common_submitting_changes,
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Only a YES on the auto-assign dialog does anything; the flag is set before the request so
     * the FAB ignores taps until the result comes back.
     */
    override fun onMessageDialogResult(tag: String,option: FlexMessageDialog.Option, arguments: Bundle?, dialogResult: Bundle) {
        when (tag) {
            "confirm_auto_assign_dialog" -> {
                when (option) {
                    FlexMessageDialog.Option.YES -> {
                        autoAssignClicked = true
                        autoAssign()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Stores the expansion index that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("last_expanded_item", lastExpandedItem)
        super.onSaveInstanceState(outState)
    }

    /**
     * Holds the newest constraint asked for while a filter run was busy; hasPendingFilter marks it
     * as waiting, and handlerDisposable is non-null while a run is scheduled.
     */
    private var pendingFilterConstraint: String? = null
    private var isFiltering = false
    private var hasPendingFilter = false
    private var handlerDisposable: DisposableHandle? = null

    /**
     * While a run is busy, the newest constraint is queued and older queued ones are dropped.
     * Otherwise the constraint is stored and, unless a run is already scheduled, one is set for
     * 100 ms later on the main dispatcher. That run reads this.filterConstraint when it fires, so
     * calls with "a" and then "ab" within 100 ms give a single run with "ab".
     */
    private fun filterItems(filterConstraint: String) {
        if (isFiltering)  {
            pendingFilterConstraint = filterConstraint
            hasPendingFilter = true
            return
        }

        this.filterConstraint = filterConstraint

        if (handlerDisposable == null) {
            handlerDisposable?.dispose()
            handlerDisposable = handler.invokeOnTimeout(
                100,
                {
                    isFiltering = true

                    // The handle is cleared at the start of the run, so a filterItems call made
                    // during or after it can schedule a new one.
                    handlerDisposable = null

                    // The expanded item is read before filtering and expanded again afterwards;
                    // both steps are skipped when the adapter is empty.
                    if (adapterWrapper.adapter.adapterItemCount > 0) {
                        lastExpandedItem = adapterWrapper.expandedItem()
                    }
                    adapterWrapper.filterChildItems(SpacesFilterQuery(this.filterConstraint))
                    if (adapterWrapper.adapter.adapterItemCount > 0) {
                        adapterWrapper.expandItem(lastExpandedItem)
                    }

                    updateEmptyStatus()

                    (activity as? MainActivity)?.invalidateOptionsMenu()

                    // A constraint queued during this run is cleared and replayed once through
                    // filterItems, which schedules another delayed run.
                    isFiltering = false
                    val pendingFilterConstraint = this.pendingFilterConstraint
                    if (hasPendingFilter && pendingFilterConstraint != null) {
                        this.pendingFilterConstraint = null
                        hasPendingFilter = false
                        filterItems(pendingFilterConstraint)
                    }
                },
                Dispatchers.Main
            )
        }
    }

    /**
     * Shows exactly one of the empty message and the list, depending on the adapter count after
     * filtering.
     */
    private fun updateEmptyStatus() {
        empty_list_error.showIf {
            adapterWrapper.adapter.adapterItemCount == 0
        }
        recycler_view.showIf {
            adapterWrapper.adapter.adapterItemCount > 0
        }
    }


    /**
     * The identifier made here is the one that resetWorkAllocation, unassignRooms and
     * batchSpaceChanges rebuild from a space's id_sector in order to find this parent.
     */
    internal fun createSectorItem(it: Sector) = WorkAllocationSectorItem(
            sector = it,
            languageId = languageId,
            l = getSectorIdentifier(sector = it, sectorId = null)
    )

    /**
     * Sector children use the "space" form of the identifier, which keeps them apart from the same
     * space's item under a user.
     */
    internal fun createSpaceItem(space: Space, isUserSpace: Boolean = false) = WorkAllocationSpaceItem(
            space = space,
            isSelectedForAllocation = false,
            cleanupType = cleanupType,
            languageId = languageId,
            onSpaceItemClicked = this,
            l = getSpaceIdentifier(space = space, isUserSpace = isUserSpace)
    )


    /**
     * Totals the children of sector items only; for example, sectors with 4 and 2 spaces give 6.
     */
    private fun calculateUnassignedRooms(items: List<AbstractParentItem>): Int {
        return items.filterIsInstance<WorkAllocationSectorItem>().sumBy { it.subItems.count() }
    }

    private fun calculateAssignedRooms(items: List<AbstractParentItem>): Int {
        return items.filterIsInstance<WorkAllocationUserItem>().sumBy { it.subItems.count() }
    }

    /**
     * Clearing the flag lets the FAB offer auto-assign again.
     */
    override fun onAutoAssignError(cause: Throwable) {
        autoAssignClicked = false
        showErrorToast(cause)
    }

    override fun onConfirmSuccessful() {
        confirmClicked = false
        context?.let {
            val color = ContextCompat.getColor(it, R.color.md_green_800)
            Snackbar.make(selected_rooms_layout, R.string.common_changes_saved, Snackbar.LENGTH_LONG)
                    .setBackgroundTint(color)
                    .show()
        }
    }

    override fun onConfirmError(cause: Throwable) {
        confirmClicked = false
        showErrorToast(cause)
    }

    /**
     * Each error is printed, recorded to Crashlytics and, while the fragment has a context, shown
     * in a red snackbar.
     */
    private fun showErrorToast(e: Throwable) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
        context?.let {

            val color = ContextCompat.getColor(it, R.color.red)
            Snackbar.make(selected_rooms_layout, e.localizedMessage.toString(), Snackbar.LENGTH_LONG)
                .setBackgroundTint(color)
                .show()
        }
    }

    override fun getLayoutId() = R.layout.fragment_work_allocation_spaces

    // The layout's views, looked up on each use.
    private val recycler_view: RecyclerView get() = requireView().findViewById(R.id.recycler_view)
    private val selected_rooms_layout: View get() = requireView().findViewById(R.id.selected_rooms_layout)
    private val btn_confirm: View get() = requireView().findViewById(R.id.btn_confirm)
    private val fab: View get() = requireView().findViewById(R.id.fab)
    private val empty_list_error: View get() = requireView().findViewById(R.id.empty_list_error)
    private val rooms_with_guest_count_fragment: TextView get() = requireView().findViewById(R.id.rooms_with_guest_count_fragment)
    private val rooms_with_for_check_count_fragment: TextView get() = requireView().findViewById(R.id.rooms_with_for_check_count_fragment)
    private val rooms_with_checkout_count_fragment: TextView get() = requireView().findViewById(R.id.rooms_with_checkout_count_fragment)
    private val total_count_fragment: TextView get() = requireView().findViewById(R.id.total_count_fragment)
    private val credits_count_fragment: TextView get() = requireView().findViewById(R.id.credits_count_fragment)

    /**
     * Holds the subscription to the activity's reset stream; resetSubscribe and onDestroy dispose
     * it.
     */
    private
    var resetDisposable: Disposable? = null

    private var selectedFiltersDisposable: Disposable? = null

    private var searchDisposable: Disposable? = null

    private
    fun resetDispose() {
        resetDisposable?.dispose()
    }

    /**
     * The count holder starts empty and is filled later by updateUserStatus.
     */
    internal fun createWorkAllocationUserItem(user: FlexUser) = WorkAllocationUserItem(
            user = user,
            workAllocationCountHolder = WorkAllocationCountHolder(),
            languageId = languageId,
            onDropRoomsToMaidListener = this,
            identifier = getUserIdentifier(userId = user.id)
    )

    /**
     * Uses the "user space" form of the identifier; space 12 gets the hash of "user space 12" here
     * and of "space 12" in the sector list.
     */
    internal fun createWorkAllocationUserSpaceItem(space: Space) = WorkAllocationUserSpaceItem(
            space = space,
            isSelectedForAllocation = false,
            cleanupType = cleanupType,
            languageId = languageId,
            onSpaceItemClicked = this,
            identifier = getSpaceIdentifier(space = space, isUserSpace = true)
    )

    /**
     * Tallies the user's spaces into the count holder. Each child is cast to
     * WorkAllocationUserSpaceItem, so a user item must hold only that type. A status outside the
     * three cases counts only toward the total. For example, STAY_OVER with 2 credits, DEPARTURE
     * with 3 and another status with no cleanup give 1 with guest, 1 checkout, total 3 and 5
     * credits.
     */
    internal fun updateUserStatus(userItem: WorkAllocationUserItem) {
        val users = userItem.subItems.map { it as WorkAllocationUserSpaceItem }

        var stayOverCount = 0
        var departureCount = 0
        var totalCount = 0
        var emptyCount = 0
        var cleaningCredits = 0

        users.forEach {
            when (it.space.status) {
                Status.STAY_OVER.value -> {
                    stayOverCount += 1
                }
                Status.DEPARTURE.value -> {
                    departureCount += 1
                }
                Status.EMPTY.value -> {
                    emptyCount += 1
                }
            }
            cleaningCredits += it.space.getCleanup(cleanupType)?.cleaningCredits ?: 0

            totalCount += 1
        }

        userItem.workAllocationCountHolder.roomsWithGuest = stayOverCount
        userItem.workAllocationCountHolder.roomsWithCheckout = departureCount
        userItem.workAllocationCountHolder.totalCount = totalCount
        userItem.workAllocationCountHolder.roomsWithForCheck = emptyCount
        userItem.workAllocationCountHolder.creditsCount = cleaningCredits

        // Both title counts are refreshed after each tally; when no title item is in the adapter
        // yet, the lookup finds nothing and the update is skipped.
        updateUnassignedRoomsTitleItem(false)
        updateAssignedRoomsTitleItem()
    }

    /**
     * Uses the same tally as updateUserStatus, but over the selected spaces of every owner
     * together. The holder is built by position in the order stay-over, departure, total, credits,
     * empty.
     */
    private fun calculateSelectedRoomsCounts(items: List<Space>): WorkAllocationCountHolder {
        var stayOverCount = 0
        var departureCount = 0
        var totalCount = 0
        var emptyCount = 0
        var cleaningCredits = 0

        items.forEach {
            when (it.status) {
                Status.STAY_OVER.value -> {
                    stayOverCount += 1
                }
                Status.DEPARTURE.value -> {
                    departureCount += 1
                }
                Status.EMPTY.value -> {
                    emptyCount += 1
                }
            }
            cleaningCredits += it.getCleanup(cleanupType)?.cleaningCredits ?: 0

            totalCount += 1
        }

        return WorkAllocationCountHolder(stayOverCount, departureCount, totalCount, cleaningCredits, emptyCount)
    }

    /**
     * Only the first matching branch counts, so a space with calculated status 8 is not also
     * counted as stay-over, departure or empty. Children of other types are skipped by
     * filterIsInstance.
     */
    internal fun updateSectorStatus(sectorItem: WorkAllocationSectorItem) {
        var stayOverCount = 0
        var departureCount = 0
        var emptyCount = 0
        var outOfOrderCount = 0
        sectorItem.subItems.filterIsInstance<WorkAllocationSpaceItem>().forEach {
            when {
                // calculated status 8 is counted as out of order
                it.space?.calculatedStatus == 8 -> {
                    outOfOrderCount += 1
                }
                it.space?.status == Status.STAY_OVER.value -> {
                    stayOverCount += 1
                }
                it.space?.status == Status.DEPARTURE.value -> {
                    departureCount += 1
                }
                it.space?.status == Status.EMPTY.value -> {
                    emptyCount += 1
                }
            }
        }
        sectorItem.stayOverCount = stayOverCount
        sectorItem.departureCount = departureCount
        sectorItem.emptyCount = emptyCount
        sectorItem.outOfOrderCount = outOfOrderCount

        updateUnassignedRoomsTitleItem(false)
        updateAssignedRoomsTitleItem()
    }

    override fun itemClicked(spaceId: Long, isChecked: Boolean) {

    }

    /**
     * Returns the hash of a text, so an item is looked up by its space id and by whether it sits
     * under a user, never by its position.
     */
    private fun getSpaceIdentifier(space: Space, isUserSpace: Boolean): Long {
        return if (isUserSpace) {
            "user space ${space.id}".hashCode().toLong()
        } else {
            "space ${space.id}".hashCode().toLong()
        }
    }

    /**
     * Either a Sector or a bare id works, so callers holding only a space's id_sector arrive at
     * the same parent identifier as createSectorItem.
     */
    internal fun getSectorIdentifier(sector: Sector?, sectorId: Long? = null): Long {
        return "sector ${sector?.id ?: sectorId}".hashCode().toLong()
    }

    /**
     * Produces the identifier of the parent under which dropRoomsToUser adds the moved spaces.
     */
    internal fun getUserIdentifier(userId: Long): Long {
        return "user $userId".hashCode().toLong()
    }

    /**
     * Cancels the subscriptions, any scheduled filter run and the presenter link once the fragment
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchDisposable?.dispose()
        selectedFiltersDisposable?.dispose()

        filterDispose()

        searchDispose()
        resetDispose()
        handlerDisposable?.dispose()
        spacesWorkAllocationPresenter.detachView()

    }

    /**
     * A filter change reuses the current search text, or the queued one if it is newer.
     */
    override fun onNewFilter() {
        filterItems(pendingFilterConstraint ?: filterConstraint)
    }

    override fun onNewSearch(searchText: String) {
        filterItems(searchText)
    }

    override fun onNewGroupBy() {
    }

    override fun onNewSort() {
    }

    /**
     * Both maps are replaced on every showWorkAllocationSpaces call.
     */
    internal var sectorMap: Map<Long, Sector> = emptyMap()
    private var userMap: Map<Long, FlexUser> = emptyMap()

    /**
     * Toggles the space, matched by id, in the selection of the given owner, then shows counts
     * over all selections. The footer and the unassign button switch only when the selection goes
     * between empty and non-empty. A first tap on space 5 for user 7 gives {7: [5]} and shows the
     * footer; a second tap leaves {7: []}, which is why emptiness is judged on the flattened
     * lists.
     */
    override fun onMaidsSpaceClickListener(maidId: Long, space: Space) {
        val isAnythingSelectedBefore = mapOfMaidsSelectedSpaces.isNotEmpty() && mapOfMaidsSelectedSpaces.values.flatten().isNotEmpty()
        if (mapOfMaidsSelectedSpaces[maidId]?.isNotEmpty() == true &&
                mapOfMaidsSelectedSpaces[maidId]?.any { it.id == space.id } == true) {
            mapOfMaidsSelectedSpaces[maidId]?.removeItemIf { it.id == space.id }
        } else {
            if (mapOfMaidsSelectedSpaces.containsKey(maidId))
                mapOfMaidsSelectedSpaces[maidId]?.add(space)
            else mapOfMaidsSelectedSpaces[maidId] = mutableListOf(space)
        }
        setCountToUI(calculateSelectedRoomsCounts(mapOfMaidsSelectedSpaces.values.flatten()))
        val isAnythingSelectedNow = mapOfMaidsSelectedSpaces.isNotEmpty() && mapOfMaidsSelectedSpaces.values.flatten().isNotEmpty()
        if (isAnythingSelectedBefore != isAnythingSelectedNow) {
            updateUnassignedRoomsTitleItem(isAnythingSelectedNow)
            if (isAnythingSelectedNow)
                showSelectedRoomsLayout()
            else
                hideSelectedRoomsLayout()
        }
    }

    /**
     * Both labels are translated with the credits view's context.
     */
    private fun setCountToUI(selectedRoomsCountHolder: WorkAllocationCountHolder) {
        rooms_with_guest_count_fragment.text = selectedRoomsCountHolder.roomsWithGuest.toString()
        rooms_with_for_check_count_fragment.text = selectedRoomsCountHolder.roomsWithForCheck.toString()
        rooms_with_checkout_count_fragment.text = selectedRoomsCountHolder.roomsWithCheckout.toString()
        total_count_fragment.text = TranslationUtil.getString(credits_count_fragment.context, R.string.total) + ": " + selectedRoomsCountHolder.totalCount
        credits_count_fragment.text = TranslationUtil.getString(credits_count_fragment.context, R.string.credits) + ": " + selectedRoomsCountHolder.creditsCount
    }

    /**
     * The selection footer and the confirm button are never shown together.
     */
    private fun hideSelectedRoomsLayout() {
        selected_rooms_layout.visibility = View.GONE
        btn_confirm.visibility = View.VISIBLE
    }

    private fun showSelectedRoomsLayout() {
        selected_rooms_layout.visibility = View.VISIBLE
        btn_confirm.visibility = View.GONE
    }

    /**
     * Moves every selected space onto targetUser. First the target's own selected spaces are
     * unmarked and its entry is dropped, so they stay where they are. Each other entry's spaces
     * are taken out of their current parent and added again as user-space children under the
     * target through the Drop factories. For example, {-500: [space 3], 4: [space 9]} with target
     * 7 removes "space 3" and "user space 9" and adds "user space 3" and "user space 9" under
     * "user 7".
     */
    override fun dropRoomsToUser(targetUser: FlexUser) {
        adapterWrapper.adapter.adapterItems.filterIsInstance<WorkAllocationUserItem>().find { it.user.id == targetUser.id }?.subItems?.forEach { maidItem ->
            (maidItem as WorkAllocationUserSpaceItem).let {maidSpaceItem ->
                if (mapOfMaidsSelectedSpaces[targetUser.id]?.contains(maidSpaceItem.space) == true) {
                    maidSpaceItem.isSelectedForAllocation = false
                    adapterWrapper.adapter.notifyAdapterItemChanged(adapterWrapper.adapter.getAdapterPosition(maidSpaceItem))
                }
            }
        }
        // Dropping the target's entry keeps its own spaces out of the move below.
        mapOfMaidsSelectedSpaces.remove(targetUser.id)

        val spacesToSet = mutableMapOf<Long, MutableList<Space>>()
        mapOfMaidsSelectedSpaces.forEach { entry ->
            val spaces = mutableListOf<Space>()
            // Unassigned picks are resolved to the Space held by the matching sector child; the
            // cast inside find means sector children must all be WorkAllocationSpaceItem.
            if (entry.key == UNASSIGNED_CONST_MAID_ID) {
                entry.value.forEach { allocatedSpace ->
                    adapterWrapper.adapter.adapterItems.filterIsInstance<WorkAllocationSectorItem>().forEach { sectorItem ->
                        sectorItem.subItems.find { (it as WorkAllocationSpaceItem).space.id == allocatedSpace.id }?.let { spaceItem ->
                            (spaceItem as? WorkAllocationSpaceItem)?.let {
                                spaces.add(it.space)
                            }
                        }
                    }
                }
            } else if (entry.key == targetUser.id) {
                adapterWrapper.adapter.adapterItems.filterIsInstance<WorkAllocationUserItem>().find { it.user.id == entry.key }?.subItems?.forEach {
                    (it as WorkAllocationUserSpaceItem).let { maidSpaceItem ->
                        if (mapOfMaidsSelectedSpaces[targetUser.id]?.contains(maidSpaceItem.space) == true) {
                            maidSpaceItem.isSelectedForAllocation = false
                            adapterWrapper.adapter.notifyAdapterItemChanged(adapterWrapper.adapter.getAdapterPosition(maidSpaceItem))
                        }
                    }
                }
            }
            entry.value.forEach { allocatedSpace ->
                adapterWrapper.adapter.adapterItems.filterIsInstance<WorkAllocationUserItem>().find { it.user.id == entry.key }?.subItems?.forEach { maidSpaceItem ->
                    (maidSpaceItem as WorkAllocationUserSpaceItem).let {
                        if (it.space.id == allocatedSpace.id) {
                            spaces.add(it.space)
                        }
                    }
                }
            }
            spacesToSet[entry.key] = spaces
            spacesToSet.forEach {
                // The removal uses the identifier form that matches where the space came from: the
                // sector form for unassigned picks and the user form for spaces taken from another
                // user.
                if (it.key == UNASSIGNED_CONST_MAID_ID) {
                    it.value.forEach { space ->
                        adapterWrapper.removeItemWithId(
                                getSpaceIdentifier(space, isUserSpace = false)
                        )
                    }
                } else {
                    it.value.forEach { space ->
                        adapterWrapper.removeItemWithId(
                                getSpaceIdentifier(space, isUserSpace = true)
                        )
                    }
                }
            }
            spacesToSet.forEach {
                it.value.forEach {space ->
                    adapterWrapper.addNewItemWithId(
                            getSpaceIdentifier(space = space, isUserSpace = true),
                            getUserIdentifier(targetUser.id),
                            space,
                            DropRoomsChildItemFactory(space, this, targetUser, mapOf(targetUser to it.value)),
                            DropRoomsParentItemFactory(space, this, targetUser, mapOf(targetUser to it.value))
                    )
                }
            }
        }
        // Afterwards the selection is emptied, the confirm button comes back and the filter is
        // reapplied to the changed items.
        hideSelectedRoomsLayout()
        mapOfMaidsSelectedSpaces.clear()
        filterItems(pendingFilterConstraint ?: filterConstraint)
    }

    /**
     * Finds the title by its identifier constant, recounts the user children in the adapter and
     * redraws only that row.
     */
    private fun updateAssignedRoomsTitleItem() {
        val assignRoomsItem = adapterWrapper.adapter.adapterItems.find {
            it is WorkAllocationTitleItem && it.identifier == WorkAllocationTitleItem.ASSIGNED_ROOMS_IDENTIFIER
        } as? WorkAllocationTitleItem
        assignRoomsItem?.count = calculateAssignedRooms(adapterWrapper.adapter.adapterItems.filterIsInstance<AbstractParentItem>())
        assignRoomsItem?.let { adapterWrapper.adapter.notifyAdapterItemChanged(adapterWrapper.adapter.getAdapterPosition(it)) }
    }

    /**
     * The button's handler is unassignRooms, which is set when the item is created. Only
     * onMaidsSpaceClickListener passes true, so the button is visible only while something is
     * selected.
     */
    private fun updateUnassignedRoomsTitleItem(showActionButton: Boolean) {
        val unassignedRoomsItem = adapterWrapper.adapter.adapterItems.find {
            it is WorkAllocationTitleItem && it.identifier == WorkAllocationTitleItem.UNASSIGNED_ROOMS_IDENTIFIER
        } as? WorkAllocationTitleItem
        unassignedRoomsItem?.count = calculateUnassignedRooms(adapterWrapper.adapter.adapterItems.filterIsInstance<AbstractParentItem>())
        unassignedRoomsItem?.showButton = showActionButton
        unassignedRoomsItem?.let { adapterWrapper.adapter.notifyAdapterItemChanged(adapterWrapper.adapter.getAdapterPosition(it)) }
    }

    /**
     * Taps in the sector list go into the same selection map as user spaces, under the unassigned
     * key.
     */
    override fun onUnassignedSpaceClickListener(space: Space) {
        onMaidsSpaceClickListener(UNASSIGNED_CONST_MAID_ID, space)
    }

    /**
     * Includes every user parent in the wrapper, also users just added from the picker with no
     * spaces; errors come back through onAutoAssignError.
     */
    private fun autoAssign() {
        val userIds = adapterWrapper.allParentItems.values
            .filterIsInstance<WorkAllocationUserItem>()
            .map { it.user.id }

        (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
            AnalyticsKeys.Action.CLICK,
            AnalyticsKeys.Type.AUTO_ASSIGN,
            AnalyticsKeys.SubType.CONFIRM_BUTTON
        )

        spacesWorkAllocationPresenter.autoAssign(cleanupType, userIds)
    }

    /**
     * Sends every space that sits under a user back to its sector, then unmarks any selected
     * sector spaces.
     */
    private fun resetWorkAllocation() {
        // The pairs of identifier and space are collected into a new list before any item is
        // removed, so the removals do not change what is being iterated.
        val items = adapterWrapper.adapter.adapterItems.filterIsInstance<WorkAllocationUserItem>().flatMap { userItem ->
            userItem.subItems.map { spaceItem -> spaceItem.identifier to (spaceItem as WorkAllocationUserSpaceItem).space }
        }

        items.forEach { spaceItem ->
            adapterWrapper.removeItemWithId(
                id = spaceItem.first
            )

            // Each space is added again with its sector-form identifier under the sector
            // identifier built from id_sector, so it lands beside the spaces that were never
            // assigned.
            adapterWrapper.addNewItemWithId(
                getSpaceIdentifier(spaceItem.second, isUserSpace = false),
                getSectorIdentifier(sector = null, sectorId = spaceItem.second.id_sector),
                spaceItem.second,
                ResetSpaceChildItemFactory(spaceItem.second, this),
                ResetSectorParentItemFactory(spaceItem.second, this)
            )
        }

        adapterWrapper.adapter.adapterItems.filterIsInstance<WorkAllocationSectorItem>().forEach { sectorItem ->
            sectorItem.subItems.forEach {spaceItem ->
                (spaceItem as WorkAllocationSpaceItem).let {
                    if (it.isSelectedForAllocation) {
                        it.isSelectedForAllocation = false
                        adapterWrapper.adapter.notifyAdapterItemChanged(adapterWrapper.adapter.getAdapterPosition(it))
                    }
                }
            }
        }
        filterItems(pendingFilterConstraint ?: filterConstraint)

        updateUnassignedRoomsTitleItem(false)
        hideSelectedRoomsLayout()
        mapOfMaidsSelectedSpaces.clear()
    }

    /**
     * Subscribes only when the host is a WorkAllocationActivity, and disposes any earlier
     * subscription so a rebuild does not subscribe twice.
     */
    private fun resetSubscribe() {
        resetDispose()
        val activity = activity
        when (activity) {
            is WorkAllocationActivity -> {
                resetDisposable = activity.resetObservable().subscribe {
                    resetWorkAllocation()
                }
            }
        }
    }

    /**
     * Sends the selected spaces back to their sectors. Picks from the sector list are only
     * unmarked, because they already sit there. Spaces selected under users are removed by their
     * user-form identifier and added again under their sector through the Unassign factories. For
     * example, {7: [space 9]} removes "user space 9" and adds "space 9" under the sector given by
     * space 9's id_sector.
     */
    private fun unassignRooms() {
        val spacesToSet = mutableMapOf<Long, MutableList<Space>>()
        mapOfMaidsSelectedSpaces.forEach { entry ->
            val spaces = mutableListOf<Space>()
            if (entry.key == UNASSIGNED_CONST_MAID_ID) {
                entry.value.forEach { allocatedSpace ->
                    adapterWrapper.adapter.adapterItems.filterIsInstance<WorkAllocationSectorItem>().find { it.sector.id == allocatedSpace.id_sector }?.subItems?.forEach { spaceItem ->
                        (spaceItem as WorkAllocationSpaceItem).let {
                            if (it.space.id == allocatedSpace.id) {
                                it.isSelectedForAllocation = false
                                adapterWrapper.adapter.notifyAdapterItemChanged(
                                    adapterWrapper.adapter.getAdapterPosition(it)
                                )
                            }
                        }
                    }
                }
            } else {
                entry.value.forEach { allocatedSpace ->
                    adapterWrapper.adapter.adapterItems.filterIsInstance<WorkAllocationUserItem>().find { it.user.id == entry.key }?.subItems?.forEach { maidSpaceItem ->
                        (maidSpaceItem as WorkAllocationUserSpaceItem).let {
                            if (it.space.id == allocatedSpace.id) {
                                spaces.add(it.space)
                            }
                        }
                    }
                }
            }
            spacesToSet[entry.key] = spaces
        }
        spacesToSet.forEach {
            it.value.forEach { space ->
                adapterWrapper.removeItemWithId(
                        getSpaceIdentifier(space, isUserSpace = true)
                )
            }
        }

        val spacesWithoutMapCheck = spacesToSet.values.flatten()
        spacesWithoutMapCheck.forEach { space ->
            adapterWrapper.addNewItemWithId(
                getSpaceIdentifier(space, isUserSpace = false),
                getSectorIdentifier(sector = null, sectorId = space.id_sector),
                space,
                UnassignSpaceChildItemFactory(space, this),
                UnassignSectorParentItemFactory(space, this)
            )
        }

        filterItems(pendingFilterConstraint ?: filterConstraint)

        updateUnassignedRoomsTitleItem(false)

        hideSelectedRoomsLayout()
        mapOfMaidsSelectedSpaces.clear()
    }

    /**
     * Applies live space changes one by one. An added space goes into its sector as unassigned. An
     * update or removal touches both identifier forms, because the space may sit under a sector or
     * under a user. Entries with a null object, and other change types, are skipped.
     */
    override fun batchSpaceChanges(listChanges: MutableList<ChangedObjectReference<Space>>) {
        listChanges.forEach {
            when (it.changeType) {
                ChangeType.ITEM_ADDED -> {
                    it.changedObject?.let { space ->
                        adapterWrapper.addNewItemWithId(
                                getSpaceIdentifier(
                                        space = space,
                                        isUserSpace = false
                                ),
                                getSectorIdentifier(sector = null, sectorId = space.id_sector),
                                space,
                                BatchSpaceChildItemFactory(space, this),
                                BatchSpaceSectorItemFactory(space, this)
                        )
                        // The filter is reapplied after each change, so an added space is hidden
                        // right away if it does not match the current search.
                        filterItems(pendingFilterConstraint ?: filterConstraint)
                    }
                }
                ChangeType.ITEM_UPDATED -> {
                    it.changedObject?.let { space ->
                        adapterWrapper.updateChildWithId(id = getSpaceIdentifier(space = space, isUserSpace = true), adapterItem = space)
                        adapterWrapper.updateChildWithId(id = getSpaceIdentifier(space = space, isUserSpace = false), adapterItem = space)
                        filterItems(pendingFilterConstraint ?: filterConstraint)
                    }
                }
                ChangeType.ITEM_REMOVED -> {
                    it.changedObject?.let { space ->
                        adapterWrapper.removeItemWithId(id = getSpaceIdentifier(space = space, isUserSpace = true))
                        adapterWrapper.removeItemWithId(id = getSpaceIdentifier(space = space, isUserSpace = false))
                        filterItems(pendingFilterConstraint ?: filterConstraint)
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun batchSectorChanges(
        listChanges: List<ChangedObjectReference<Sector>>,
        spaces: Map<Long, Space>
    ) {

    }

    /**
     * Errors from loading go to the presenter's logout; nothing happens while the fragment has no
     * context.
     */
    override fun showError(cause: Throwable) {
        context?.let { spacesWorkAllocationPresenter.logout(it, cause) }
    }
}
