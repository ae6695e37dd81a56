/*
 * Shows sectors and their spaces in a three-column grid for one cleanup type, either workday or
 * turn-down, with data supplied by SpacesPresenter. The presenter delivers a full load through
 * showSectorsAndSpaces and later incremental sector and space changes through the batch methods.
 * Each of these runs on the adapter's data dispatcher, applies items without notifying, then
 * notifies once. Tapping a space opens a pre-space dialog chosen by cleanup type and Settings
 * groups, or goes straight to SpaceDetailsFragment. Dialog callbacks look up the space by id
 * through the presenter before changing attributes, turn-down state or consumption, and the view
 * is attached to the presenter during injection and detached in onDestroy.
 */
package si.peldero.facility.spaces

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import si.peldero.common.models.Attributes
import si.peldero.common.models.CleaningProgressState
import si.peldero.common.models.CleaningType
import si.peldero.common.models.Cleanup
import si.peldero.common.models.CleanupState
import si.peldero.common.models.FlexUser
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Sector
import si.peldero.common.models.Settings
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.models.WorkOrderAudit
import si.peldero.common.models.common.AddonType
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnMain
import si.peldero.common.utils.withMainContext
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.FirestoreActivity
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.consumption.addedit.reservation.ConsumptionReservationDialog
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity
import si.peldero.facility.spaces.details.SpaceDetailsFragment
import si.peldero.facility.util.dip
import si.peldero.facility.util.isSettingEnabled
import si.peldero.facility.util.showFragment
import si.peldero.facility.util.showYesNoDialog
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import timber.log.Timber

/**
 * The listener interfaces are the entry points for dialog results, and most of them receive only a
 * space id, which is resolved to a Space through spacesPresenter.getSpace before anything acts on
 * it.
 */
class SpacesFragment :
    FlexListFragment(),
    SpacesContract.View,
    TurnDownListener,
    CommonDialogListener,
    ConsumptionReservationDialog.ItemClickListener {

    /**
     * Set by injectDependencies, which also attaches this fragment as the presenter's view, so no
     * presenter call may happen before injection.
     */
    @Inject
    lateinit var spacesPresenter: SpacesPresenter
    override val emptyTextResId: Int = R.string.no_spaces
    override val isSortable: Boolean = true
    override val isFilterable: Boolean = true
    override val showLoadingText: Boolean = true
    /**
     * Holds the developer-options subscription from onViewCreated until onDestroyView.
     */
    private var developerOptionsChangesDisposable: Disposable? = null
    /**
     * Read from the arguments in onCreate, and falls back to Cleanup.DEFAULT_TYPE when the
     * argument is missing. It selects the tap routing, the turn-down flag passed to the details
     * screen, and the type handed to the adapter for every change.
     */
    private var cleanupType: SpacesType = Cleanup.DEFAULT_TYPE
    private var filterSpacesMy: Boolean = false
    /**
     * The first lambda handles an ordinary tap and the second always opens the turn-down dialog.
     * Checks run in order, so a workday list whose groups include both the pre-space and the
     * minibar groups opens PreSpaceDialog. A turn-down list without the turn-down group falls
     * through to the details screen.
     */
    override val adapter: SpacesAdapter =
        SpacesAdapter( { id, _ ->
            if (cleanupType == SpacesType.Workday && Settings.containsGroup(Settings.groups_show_pre_space_dialog)) {
                openPreSpaceDialog(id)
            } else if (cleanupType == SpacesType.Workday && Settings.containsGroup(Settings.groups_show_pre_space_minibar_dialog)) {
                openPreSpaceMinibarDialog(id)
            } else if (cleanupType == SpacesType.TurnDown && Settings.containsGroup(Settings.groups_show_pre_space_turndown_dialog)) {
                openPreSpaceTurnDownDialog(id)
            } else {
                // checkPreSpaceDialog is true here, so isRoomView becomes true only when the
                // pre-space group is set but the first branch was skipped. For example, a TurnDown
                // list that has that group but not the turn-down group reaches this line with
                // isRoomView true.
                openSpaceDetailsFragment(id, false, false, true)
            }
        }, { id, _ ->
            openPreSpaceTurnDownDialog(id)
        })

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        spacesPresenter.attachView(this)
    }

    override fun getLayoutManager(context: Context): GridLayoutManager {
        val layoutManager = GridLayoutManager(context, 3)
        // Space cards take one column, every other row spans the full width
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The view type is looked up on every layout pass, so the value 2 must keep matching
            // the adapter's card view type. Otherwise cards would each take a full row.
            override fun getSpanSize(position: Int): Int = when (adapter.getItemViewType(position)) {
                2 -> {
                    1
                }
                else -> {
                    3
                }
            }
        }
        return layoutManager
    }

    /**
     * Returns null when there is no parent fragment, when the parent has no view, or when that
     * view has no tabLayout.
     */
    override fun getScrollableView(): TabLayout? = parentFragment?.view?.findViewById(R.id.tabLayout)

    override fun onRecyclerViewCreated(recyclerView: RecyclerView) {
        super.onRecyclerViewCreated(recyclerView)
        // Horizontal padding equals the card margin, so the outer gutter matches the spacing
        // between cards. The top and bottom get 2 and 3 dip.
        val padding = recyclerView.resources.getDimensionPixelSize(R.dimen.space_card_margin)
        recyclerView.setPadding(padding, recyclerView.context.dip(2), padding, recyclerView.context.dip(3))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast means a missing or wrongly typed argument yields the default type instead
        // of a crash.
        cleanupType = (arguments?.getSerializable(ARG_SPACES_TYPE) as? SpacesType)
            ?: Cleanup.DEFAULT_TYPE
        filterSpacesMy = arguments?.getBoolean(ARG_FILTER_SPACES_MY) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The subscription is taken before super.onViewCreated. Only changes to id display or to
        // the sync-flag display trigger a presenter refresh, and other option changes are ignored.
        developerOptionsChangesDisposable =
            (activity as? FirestoreActivity)?.subscribeToDeveloperOptionsChanges { currentOptions ->
                if (currentOptions.showAllIdsChanged || currentOptions.showSyncFlagStateChanged) {
                    spacesPresenter.notifyDeveloperOptionsChanged()
                }
            }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // Disposing and clearing ends the subscription with the view, and a recreated view
        // subscribes again in onViewCreated.
        developerOptionsChangesDisposable?.dispose()
        developerOptionsChangesDisposable = null
        super.onDestroyView()
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // The saved state is passed through the presenter and comes back in showSectorsAndSpaces,
        // where it is handed to adapter.initData.
        spacesPresenter.loadSectorsAndSpaces(
            cleanupType,
            getUserId(sharedPreferences),
            getLanguageId(sharedPreferences),
            filterSpacesMy,
            savedInstanceState
        )
    }

    override fun onMessageDialogResult(
        tag: String,
        option: FlexMessageDialog.Option,
        bundle: Bundle?,
        result: Bundle
    ) {
        // Only the remove-DND confirmation is handled. On YES the space is fetched, its DND
        // attribute is toggled, and the details screen opens tracking cleaning progress. A null
        // bundle or any other option does nothing.
        when (tag) {
            TAG_REMOVE_DND_DIALOG -> when (option) {
                FlexMessageDialog.Option.YES -> bundle?.getLong(ARG_SPACE_ID)?.let {
                    spacesPresenter.getSpace(it) { fetchedSpace ->
                        changeWorkdayAttribute(fetchedSpace, CommonItem.DND) { space ->
                            openSpaceDetailsFragment(space.id, true)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun showSectorsAndSpaces(
        cleanupType: SpacesType,
        mappedSpaces: Map<Sector, List<Space>>,
        allSectors: Map<Long, Sector>,
        allUsers: Map<Long, FlexUser>,
        savedInstanceState: Bundle?
    ) {
        // requireContext is called inside the dispatched block, so the fragment must still be
        // attached when the block runs.
        launchOn(adapter.dataDispatcher) {
            adapter.initData(savedInstanceState, requireContext(), cleanupType, mappedSpaces, allUsers)
        }
    }

    override fun batchSectorChanges(
        listChanges: List<ChangedObjectReference<Sector>>,
        spaceMap: Map<Long, Space>
    ) {
        // An added or updated sector is rebuilt with all spaces from spaceMap whose id_sector
        // matches. For example, sector 7 receives only the spaces with id_sector 7. Removed
        // sectors are dropped, and a change with a null object is skipped.
        launchOn(adapter.dataDispatcher) {
            listChanges.forEach { change ->
                when (change.changeType) {
                    ChangeType.ITEM_ADDED,
                    ChangeType.ITEM_UPDATED -> {
                        val sector = change.changedObject
                        if (sector != null) {
                            val spaces = spaceMap.values
                                .filter { it.id_sector == sector.id }
                            adapter.setSectorItem(requireContext(), cleanupType, sector, spaces, notifyChange = false)
                        }
                    }
                    ChangeType.ITEM_REMOVED -> {
                        change.changedObject?.let {
                            adapter.removeSectorItem(it, notifyChange = false)
                        }
                    }
                    else -> {
                    }
                }
            }
            // Items were applied with notifyChange = false, so this single notification publishes
            // the whole batch at once.
            adapter.notifyDataChanged()
        }
    }

    override fun batchSpaceChanges(listChanges: MutableList<ChangedObjectReference<Space>>) {
        // Follows the same pattern as batchSectorChanges. Each added, updated or removed space is
        // applied silently, followed by a single notify after the loop.
        launchOn(adapter.dataDispatcher) {
            Timber.i("SpacesFragment: batchSpaceChanges: list Changes: ${listChanges.map { it.changedObject }}")
            listChanges.forEach { change ->
                when (change.changeType) {
                    ChangeType.ITEM_ADDED,
                    ChangeType.ITEM_UPDATED ->
                        change.changedObject?.let {
                            adapter.setSpaceItem(requireContext(), cleanupType, it, notifyChange = false)
                        }
                    ChangeType.ITEM_REMOVED ->
                        change.changedObject?.let { adapter.removeSpaceItem(cleanupType, it, notifyChange = false) }
                    else -> {
                    }
                }
            }
            adapter.notifyDataChanged()
        }
    }

    override fun onNewSort() {
        adapter.updateSortOrder()
        // The position is captured before the notify, and the list scrolls back to it in the
        // completion callback. This keeps the user's place after re-sorting, and nothing is
        // restored when the position is null.
        val scrollPosition = getScrollPosition()
        launchOnMain {
            adapter.notifyDataChanged {
                scrollPosition?.let { scrollToPosition(it) }
            }
        }
    }

    override fun onNewFilter() {
        // The adapter's predicate is refreshed before the base class handles the new filter.
        adapter.updateFilterPredicate()
        super.onNewFilter()
    }

    override fun showError(cause: Throwable) {
        // Every error reported to this view leads to a presenter logout with the cause, and
        // nothing happens if the fragment is detached.
        context?.let { spacesPresenter.logout(it, cause) }
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy, which balances the attachView call made in
        // injectDependencies.
        spacesPresenter.detachView()
        super.onDestroy()
    }

    /**
     * Each open helper fetches the space first and then shows its dialog under a fixed tag. This
     * lets showChildDialog reuse an existing instance.
     */
    private fun openPreSpaceDialog(spaceId: Long) {
        spacesPresenter.getSpace(spaceId) { space ->
            showChildDialog(
                TAG_PRE_SPACE_DIALOG,
                { PreSpaceDialog.generateArgs(space) }
            ) { PreSpaceDialog() }
        }
    }

    private fun openPreSpaceTurnDownDialog(spaceId: Long) {
        spacesPresenter.getSpace(spaceId) { space ->
            showChildDialog(
                TAG_PRE_SPACE_TURNDOWN_DIALOG,
                { TurnDownDialog.generateArgs(space) }
            ) { TurnDownDialog() }
        }
    }

    private fun openPreSpaceMinibarDialog(spaceId: Long) {
        spacesPresenter.getSpace(spaceId) { space ->
            showChildDialog(
                TAG_PRE_SPACE_MINIBAR_DIALOG,
                { PreSpaceMinibarDialog.generateArgs(space) }
            ) { PreSpaceMinibarDialog() }
        }
    }

    // Shows the dialog with the given tag unless it is already added; skipped once the state is saved
    private fun showChildDialog(tag: String, createArgs: () -> Bundle, createDialog: () -> DialogFragment) {
        val fragmentManager = childFragmentManager
        if (!isStateSaved) {
            val args = createArgs()
            // An instance already registered under the tag is reused. The isAdded check stops a
            // repeated tap from showing the same dialog twice, and the arguments are rebuilt on
            // every call.
            val dialog = fragmentManager.findFragmentByTag(tag) as? DialogFragment ?: createDialog()
            if (!dialog.isAdded) {
                dialog.arguments = args
                dialog.show(fragmentManager, tag)
            }
        } else {
            // After the state is saved, a fragment transaction would throw, so the dialog is
            // skipped and the event is recorded in Crashlytics instead.
            recordDialogNotShown()
        }
    }

    private fun recordDialogNotShown() {
        // The recorded message includes this fragment's toString, which ties the report to the
        // instance.
        FirebaseCrashlytics.getInstance()
            .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
    }

    /**
     * Maps the action a dialog returns to its effect on the fetched space. Items not listed are
     * ignored.
     */
    private fun onDialogAction(space: Space, item: CommonItem) {
        when (item) {
            CommonItem.START_CLEANING,
            CommonItem.START_INSPECTION ->
                if (space.attributes.contains(Attributes.DO_NOT_DISTURB)) {
                    val fragmentManager = childFragmentManager
                    if (!isStateSaved) {
                        fragmentManager.showYesNoDialog(
                            TAG_REMOVE_DND_DIALOG,
                            R.string.warning,
                            R.string.warning_remove_dnd_message,
                            bundleOf(ARG_SPACE_ID to space.id)
                        )
                    } else {
                        recordDialogNotShown()
                    }
                } else {
                    openSpaceDetailsFragment(space.id, true)
                }
            // DND and guest-declined-cleaning go through changeWorkdayAttribute, which also logs
            // analytics and sends audits. GUEST_DECLINED_REFILL and ECO below call the presenter
            // directly without those steps.
            CommonItem.DND -> changeWorkdayAttribute(space, CommonItem.DND)
            CommonItem.GUEST_DECLINED_CLEANING -> changeWorkdayAttribute(space, CommonItem.GUEST_DECLINED_CLEANING)
            CommonItem.CHANGE_TOWELS -> ConsumptionDetailsActivity.newInstance(
                requireContext(),
                AddonType.LAUNDRY,
                space.id
            )
            CommonItem.CONSUMPTION_ENTRY -> ConsumptionDetailsActivity.newInstance(
                requireContext(),
                AddonType.MINIBAR,
                space.id,
                true,
                0
            )
            CommonItem.NO_CONSUMPTION_ENTRY -> {
                // A null setting counts as disabled because of the comparison with true.
                if (Settings.enable_space_consumption_on_reservation?.isSettingEnabled() == true) {
                    // Keeps only checked-in reservations for this space. The result is delivered
                    // on the presenter's observable dispatcher, so the UI work below is wrapped in
                    // withMainContext.
                    spacesPresenter.getReservationList(
                        onCompleteDispatcher = spacesPresenter.observableDispatcher,
                        predicate = { reservation ->
                            reservation.id_space == space.id && reservation.status ==
                                ReservationStatus.CHECKED_IN.id
                        }
                    ) { reservations ->
                        if (!reservations.isEmpty()) {
                            // If the context is gone, nothing is shown and no consumption is
                            // created.
                            context?.let { context ->
                                val reservationList =
                                    reservations.map { ConsumptionReservationDialog.SimpleReservation.new(context, it) }
                                withMainContext {
                                    showChildDialog(
                                        TAG_CONSUMPTION_RESERVATION_DIALOG,
                                        {
                                            ConsumptionReservationDialog.generateArgs(
                                                space.id,
                                                AddonType.MINIBAR,
                                                reservationList
                                            )
                                        }
                                    ) { ConsumptionReservationDialog() }
                                }
                            }
                        } else {
                            // Without a checked-in reservation, an empty minibar consumption is
                            // created with no reservation id.
                            withMainContext {
                                spacesPresenter.createEmptySpaceConsumption(AddonType.MINIBAR, space)
                            }
                        }
                    }
                } else {
                    spacesPresenter.createEmptySpaceConsumption(AddonType.MINIBAR, space)
                }
            }
            CommonItem.GUEST_DECLINED_REFILL ->
                spacesPresenter.changeAttribute(space, CommonItem.GUEST_DECLINED_REFILL.attribute)
            CommonItem.ROOM_VIEW -> openSpaceDetailsFragment(space.id, checkPreSpaceDialog = true)
            CommonItem.ECO -> {
                spacesPresenter.changeAttribute(space, CommonItem.ECO.attribute)
            }
            else -> {
            }
        }
    }

    /**
     * Called from a pre-space dialog. The space is re-read by id so that the action works on the
     * presenter's current copy.
     */
    override fun selectedAction(action: CommonItem, spaceId: Long) {
        spacesPresenter.getSpace(spaceId) { space ->
            onDialogAction(space, action)
        }
    }

    /**
     * The turn-down dialog is opened through the adapter's second click lambda, not through this
     * callback.
     */
    override fun openTurnDownDialog(space: Space) {
    }

    /**
     * Each dialog state maps to the matching CleanupState. TURN_DOWN_DND uses its own presenter
     * call, and any other state is ignored.
     */
    override fun turnDownState(spaceId: Long, state: TurnDownDialog.State) {
        spacesPresenter.getSpace(spaceId) { space ->
            when (state) {
                TurnDownDialog.State.UNCOMPLETED -> spacesPresenter.changeTurnDownState(
                    space,
                    CleanupState.UNCOMPLETED
                )
                TurnDownDialog.State.IN_PROGRESS -> spacesPresenter.changeTurnDownState(
                    space,
                    CleanupState.IN_PROGRESS
                )
                TurnDownDialog.State.PAUSE -> spacesPresenter.changeTurnDownState(space, CleanupState.PAUSED)
                TurnDownDialog.State.DONE -> spacesPresenter.changeTurnDownState(space, CleanupState.DONE)
                TurnDownDialog.State.TURN_DOWN_DND -> spacesPresenter.changeTurnDownDND(space)
                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * reservationId may be null, and it is forwarded unchanged to the consumption that gets
     * created.
     */
    override fun onReservationItemClicked(spaceId: Long, addonType: AddonType, reservationId: Long?) {
        spacesPresenter.getSpace(spaceId) { space ->
            spacesPresenter.createEmptySpaceConsumption(addonType, space, reservationId)
        }
    }

    /**
     * All flags default to false. The bundle marks a turn-down origin whenever this list shows
     * TurnDown, and isRoomView requires both checkPreSpaceDialog and the pre-space group.
     */
    private fun openSpaceDetailsFragment(
        spaceId: Long,
        isTrackingCleaningProgress: Boolean = false,
        isTrackingCleaningInspectionProgress: Boolean = false,
        checkPreSpaceDialog: Boolean = false
    ) {
        val bundle = Bundle()
        bundle.putLong("spaceId", spaceId)
        bundle.putBoolean("isFromTurndownModule", cleanupType == SpacesType.TurnDown)
        bundle.putBoolean("isTrackingCleaningProgress", isTrackingCleaningProgress)
        bundle.putBoolean(
            "isTrackingCleaningInspectionProgress",
            isTrackingCleaningInspectionProgress
        )
        bundle.putBoolean(
            "isRoomView",
            checkPreSpaceDialog && Settings.containsGroup(Settings.groups_show_pre_space_dialog)
        )
        (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
            analyticsAction = AnalyticsKeys.Action.OPEN_DETAILS,
            type = AnalyticsKeys.Type.SPACE,
            subType = AnalyticsKeys.SubType.FROM_WORKDAY_LIST
        ) {
            // Adds the space id to the analytics event that the call above logs.
            it.putLong("space_id", spaceId)
        }
        // Passes the new details fragment together with the bundle built above, under the tag
        // "SpaceDetails".
        showFragment(
            SpaceDetailsFragment.newInstance(),
            "SpaceDetails",
            true,
            bundle
        )
    }

    /**
     * The analytics type depends on whether the space already has the attribute: an attribute that
     * is present is logged as a removal, and one that is absent as an addition. On success, if the
     * changed space has a workday cleanup, two audits are sent with its cleanupTypeId, IN_PROGRESS
     * first and then FINISHED_FAILURE. onComplete then runs whether or not a cleanup existed.
     */
    fun changeWorkdayAttribute(
        space: Space,
        item: CommonItem,
        onComplete: ((space: Space) -> Unit)? = null
    ) {
        (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
            analyticsAction = AnalyticsKeys.Action.CHANGE_SPACE_ATTRIBUTE,
            type = if (space.attributes.contains(item.attribute)) {
                AnalyticsKeys.Type.REMOVE_ATTRIBUTE
            } else {
                AnalyticsKeys.Type.ADD_ATTRIBUTE
            },
            subType = AnalyticsKeys.SubType.fromSpaceAttribute(item.attribute)
        )
        spacesPresenter.changeAttribute(space, item.attribute, onSuccess = { changedSpace ->
            with(changedSpace) {
                getCleanup(SpacesType.Workday)?.let {
                    spacesPresenter.sendWorkOrderAudit(
                        WorkOrderAudit.new(
                            CleaningType.CLEANUP,
                            CleaningProgressState.IN_PROGRESS,
                            referenceId = it.cleanupTypeId,
                            space = this,
                            sharedPreferences = sharedPreferences
                        )
                    )
                    spacesPresenter.sendWorkOrderAudit(
                        WorkOrderAudit.new(
                            CleaningType.CLEANUP,
                            CleaningProgressState.FINISHED_FAILURE,
                            referenceId = it.cleanupTypeId,
                            space = this,
                            sharedPreferences = sharedPreferences
                        )
                    )
                }
            }
            onComplete?.invoke(changedSpace)
        })
    }

    companion object {
        private const val ARG_SPACES_TYPE = "spaces_type"
        private const val ARG_FILTER_SPACES_MY = "filter_spaces_my"
        private const val ARG_SPACE_ID = "space_id"
        /**
         * Each dialog has its own tag, and these tags are the keys showChildDialog uses to find an
         * instance already showing. TAG_REMOVE_DND_DIALOG also routes the answer in
         * onMessageDialogResult.
         */
        private const val TAG_REMOVE_DND_DIALOG = "remove_do_not_disturb_dialog"
        private const val TAG_PRE_SPACE_DIALOG = "pre_space_dialog"
        private const val TAG_PRE_SPACE_MINIBAR_DIALOG = "pre_space_minibar_dialog"
        private const val TAG_PRE_SPACE_TURNDOWN_DIALOG = "space_turn_down_dialog"
        private const val TAG_CONSUMPTION_RESERVATION_DIALOG = "consumption_reservation_dialog"

        /**
         * Stores the cleanup type and the "my spaces" flag as arguments, which onCreate reads back
         * with its defaults.
         */
        fun newInstance(cleanupType: SpacesType, filterSpacesMy: Boolean) =
            SpacesFragment()
                .apply {
                    arguments = Bundle().apply {
                        putSerializable(ARG_SPACES_TYPE, cleanupType)
                        putBoolean(ARG_FILTER_SPACES_MY, filterSpacesMy)
                    }
                }
    }
}
