/*
 * Shows the details screen for one space as a two-column grid of cards: cleanness status, an
 * optional SOP link, grouped guest reservations, consumption modules, and counters for tasks,
 * repairs, quick inspections and questionnaires. Data comes from SpaceDetailsPresenter, which is
 * attached in injectDependencies and detached in onDestroy. initUI asks the presenter for the room
 * and showData builds the card list once; the update* callbacks then patch single cards found by
 * their numeric identifiers. Card taps return through the listener methods and open child dialogs,
 * start activities or push fragments. With a tracking flag set, the fragment reports cleaning
 * progress as work order audits and asks for confirmation on back press until a finished state has
 * been sent.
 */
package si.peldero.facility.spaces.details

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Attributes
import si.peldero.common.models.CleaningProgressState
import si.peldero.common.models.CleaningType
import si.peldero.common.models.Cleanness
import si.peldero.common.models.CleanupState
import si.peldero.common.models.FilterModel
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.models.WorkOrderAudit
import si.peldero.common.models.common.AddonType
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.models.common.DataChanges
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getApiUrl
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserSettings
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.FlexWebFragment
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity
import si.peldero.facility.drawer.MenuItem
import si.peldero.facility.espresso.common.SpaceDetailsIdlingResource
import si.peldero.facility.guests.GuestsOverviewFragment
import si.peldero.facility.main.MainActivity
import si.peldero.facility.questionnaires.audit.QuestionnaireAuditFragment
import si.peldero.facility.questionnaires.reference.space.QuestionnaireSpaceListFragment
import si.peldero.facility.spaces.TurnDownDialog
import si.peldero.facility.spaces.TurnDownListener
import si.peldero.facility.tasks.TasksFragment
import si.peldero.facility.tasks.add.AddTaskActivity
import si.peldero.facility.util.getDateLocale
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.showFragment
import si.peldero.facility.util.showYesNoDialog
import timber.log.Timber
import javax.inject.Inject

/**
 * Serves as the presenter's view, as the click listener for its grid items and as the turn-down
 * dialog listener, and all three roles act on the same presenter instance.
 */
class SpaceDetailsFragment: BaseFragment(), SpaceDetailsContract.View, SpaceDetailsItemsClickListener, TurnDownListener {

    /**
     * Holds the argument keys read in onCreate and the full-width view type used by the grid's
     * span lookup.
     */
    companion object {
        const val TAG = "SpaceDetails"
        const val ARGS_SPACE_ID = "spaceId"
        const val ARGS_OPEN_CLEANNESS_DIALOG = "openCleannessDialog"
        const val ARGS_URGENT_ASSIGNMENT_DOCUMENT_REF_ID = "urgent_assignment_document_ref_id"
        const val ARGS_IS_TURN_DOWN_MODULE = "isFromTurndownModule"
        const val ARGS_IS_ROOM_VIEW = "isRoomView"
        const val ARGS_IS_TRACKING_CLEANING_PROGRESS = "isTrackingCleaningProgress"
        const val ARGS_IS_TRACKING_CLEANING_INSPECTION_PROGRESS = "isTrackingCleaningInspectionProgress"
        const val ARGS_IS_TRACKING_SPACE_CHECK_PROGRESS = "isTrackingSpaceCheckProgress"

        const val TASKS = 4
        const val REPAIRS = 5
        const val QUICK_INSPECTION = 6
        const val QUESTIONNAIRES = 7

        /**
         * Item view type that initUI's span lookup gives both columns, next to the status card and
         * SOP card view types.
         */
        const val WIDE_LAYOUT_ID = -500

        /**
         * Puts the tag under "facility.argFragmentTag" and, only when a space is given, that
         * number under "facility.argsInstance"; a null space leaves the key out.
         */
        fun newInstance(space: Int? = null) = SpaceDetailsFragment().apply {
            arguments = Bundle().apply {
                putString("facility.argFragmentTag", TAG)
                if (space != null) putInt("facility.argsInstance", space)
            }
        }
    }


    @Inject
    lateinit var spaceDetailsPresenter: SpaceDetailsPresenter
    /**
     * Stays -1 until onCreate reads the arguments, then serves as the space reference passed to
     * the presenter, activities and child screens.
     */
    private var spaceId = -1L
    private var openCleannessDialog = false
    private var urgentAssignmentDocumentRefId: String? = null
    private var isTurnDownModule: Boolean = false
    private var isRoomView: Boolean = false
    private var isTrackingCleanness: Boolean = false
    private var isTrackingInspection: Boolean = false
    private var isTrackingSpaceCheck: Boolean = false
    /**
     * Set to true when the last progress state sent was FINISHED_SUCCESS or FINISHED_FAILURE, and
     * reset by any other state; handleBackPress only asks for confirmation while it is false.
     */
    private var isTrackingFinished: Boolean = false
    /**
     * Recreated in onCreate and filled and attached by showData; all later updates find cards in
     * it by identifier or by adapter position.
     */
    private var fastItemAdapter = FastItemAdapter<IItem<out RecyclerView.ViewHolder>>()

    /**
     * Stays -1 until onCreate loads the signed-in user from preferences; it is sent with space,
     * attribute and turn-down changes.
     */
    private var userId = -1L

    override fun getLayoutId() = R.layout.fragment_space_details

    override fun invalidateToolbarTitle() {
        // Only the last fragment in the activity's manager owns the toolbar, so an instance
        // covered by another fragment leaves the title alone.
        val isLastFragmentInBackStack: Boolean = (activity as? AppCompatActivity)?.
                supportFragmentManager?.fragments?.lastOrNull() == this
        if (!isLastFragmentInBackStack) return

        (activity as? AppCompatActivity)?.supportActionBar?.subtitle = null
        activity?.let { activity ->
            if (spaceDetailsPresenter.space == null) activity.title = TranslationUtil.getString(activity, R.string.detailed)
            else {
                activity.title = TranslationUtil.getString(activity, R.string.unallocated)
                // Turn-down screens use the turn-down cleanup's assignee and other screens the
                // workday cleanup's; with no cleanup or no assignee the method returns and the
                // title stays on the unallocated text.
                val userId = spaceDetailsPresenter.space?.getCleanup(if(isTurnDownModule) SpacesType.TurnDown else SpacesType.Workday)?.assignedToId ?: return

                // If the assignee is not among the presenter's users, the unallocated title also
                // stays.
                spaceDetailsPresenter.users.firstOrNull { it.id == userId }?.let { user ->
                    activity.title = user.getFullName(activity)
                }
            }
        }
    }

    /**
     * The order matters: injection fills spaceDetailsPresenter first, and only then can the view
     * be attached so presenter callbacks reach this fragment.
     */
    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        spaceDetailsPresenter.attachView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When an arguments bundle exists but lacks a key, Bundle returns 0 for getLong and false
        // for getBoolean, so the -1 and false fallbacks apply only when there is no bundle at all.
        spaceId = arguments?.getLong(ARGS_SPACE_ID) ?: -1
        openCleannessDialog = arguments?.getBoolean(ARGS_OPEN_CLEANNESS_DIALOG) ?: false
        urgentAssignmentDocumentRefId = arguments?.getString(ARGS_URGENT_ASSIGNMENT_DOCUMENT_REF_ID)
        isTurnDownModule = arguments?.getBoolean(ARGS_IS_TURN_DOWN_MODULE) ?: false
        isRoomView = arguments?.getBoolean(ARGS_IS_ROOM_VIEW) ?: false
        isTrackingCleanness = arguments?.getBoolean(ARGS_IS_TRACKING_CLEANING_PROGRESS) ?: false
        isTrackingInspection = arguments?.getBoolean(ARGS_IS_TRACKING_CLEANING_INSPECTION_PROGRESS) ?: false
        isTrackingSpaceCheck = arguments?.getBoolean(ARGS_IS_TRACKING_SPACE_CHECK_PROGRESS) ?: false
        userId = sharedPreferences.getUserId()

        // A new adapter per creation, so showData never mixes cards from an earlier instance.
        fastItemAdapter = FastItemAdapter()

        // Marks a pending load for UI tests; showData ends it with spaceDetailsLoaded once a
        // non-null space has been rendered.
        SpaceDetailsIdlingResource.onStartRequest()
    }

    override fun initUI(activity: Context, state: Bundle?) {
        FirebaseCrashlytics.getInstance().log("Space fragment opened, space id = $spaceId")

        // Loads the room for the selected facility, user and language, with the urgent assignment
        // reference passed as is and possibly null; the result arrives through showData.
        spaceDetailsPresenter.getRoomDetails(spaceId, sharedPreferences.getSelectedFacilityId(), userId,
                sharedPreferences.getLanguageId(), urgentAssignmentDocumentRefId)

        // Two columns: rows with the status card, the SOP card or WIDE_LAYOUT_ID view type take
        // both spans, and every other card takes one, so two square cards share a row.
        val layoutManager = GridLayoutManager(activity, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (fastItemAdapter.getItemViewType(position) == R.id.space_details_status_item
                        || fastItemAdapter.getItemViewType(position) == R.id.space_sop_item
                        || fastItemAdapter.getItemViewType(position) == WIDE_LAYOUT_ID) 2
                else 1
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view_space_details).layoutManager = layoutManager
    }

    /**
     * Handles the answer to the leave dialog raised in handleBackPress. On YES the progress is
     * reported as ON_PAUSE, which also sets isTrackingFinished back to false, and the navigation
     * recorded at back-press time is replayed. Any other option just closes the dialog and keeps
     * the user on this screen.
     */
    override fun onMessageDialogResult(tag: String, option: FlexMessageDialog.Option, messageId: Bundle?, args: Bundle) {
        when (tag) {
            "leave_space_dialog" -> {
                when (option) {
                    FlexMessageDialog.Option.YES -> {
                        spaceDetailsPresenter.space?.let { space ->
                            sendCleannessProgress(CleaningProgressState.ON_PAUSE, space)
                            // The original back-press params travel inside the dialog bundle under
                            // back_press_params; without them no navigation happens.
                            messageId?.getBundle("back_press_params")?.let { params -> invokeBackPressParams(params) }
                        }
                    }
                    else -> return
                }
            }
        }
    }

    /**
     * Builds the whole card list from one SpaceData result and replaces the adapter contents;
     * later changes go through the update* methods, which rely on the identifiers given here.
     */
    override fun showData(spaceData: SpaceData) {
        logFragmentState("showData")

        val space = spaceData.space
        // A missing space means nothing can be shown, so a toast tells the user and the screen is
        // left through onBackPressed.
        if (space == null) {
            activity?.let {
                Toast.makeText(it, R.string.space_not_relevant, Toast.LENGTH_SHORT).show()
                it.onBackPressed()
            }

            return
        }

        // Each showData call made while tracking sends IN_PROGRESS again, which also resets
        // isTrackingFinished.
        if (isTrackingCleaningProgress()) {
            sendCleannessProgress(CleaningProgressState.IN_PROGRESS, space)
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view_space_details)

        val dateLocale = recyclerView.context.getDateLocale()

        invalidateToolbarTitle()

        // Only checked-in, due-in and due-out reservations get cards. groupBy keeps the order in
        // which each status first appears, so there are at most three groups; for example,
        // statuses DUE_OUT, CHECKED_IN, DUE_OUT give two groups, DUE_OUT first and then
        // CHECKED_IN.
        val relevantReservations = spaceData.reservations.filter {
            it.status == ReservationStatus.CHECKED_IN.id
                    || it.status == ReservationStatus.DUE_IN.id
                    || it.status == ReservationStatus.DUE_OUT.id
        }
        val reservations = relevantReservations.groupBy { it.status }
        // The status card has identifier 1 and receives only the checked-in group, which is null
        // when no reservation is checked in.
        val statusCard = SpaceDetailsStatusItem(space, reservations[ReservationStatus.CHECKED_IN.id], sharedPreferences.getLanguageId(), this).withIdentifier(1)
        val data = mutableListOf<IItem<*>>(statusCard)
        if (spaceData.showSpaceSOP) {
            data.add(SpaceSopItem(this))
        }
        val resCards = mutableListOf<SpaceDetailsReservationsItem>()

        reservations.keys.forEach {
            resCards.add(SpaceDetailsReservationsItem(reservations[it] ?: emptyList(), dateLocale,
                    false, this)
            )
        }
        // With one or three reservation cards the first is marked wide, which leaves zero or two
        // cards to fill the two-column rows; with two cards both stay narrow and share a row.
        resCards.forEachIndexed { index, item ->
            if (index == 0 && (resCards.size == 3 || resCards.size == 1)) {
                item.isWideCard = true

            }
        }
        data += resCards
        // Identifiers 2, 3 and 4 exist only when the user may see minibar, cosmetics and laundry;
        // updateSpace walks the present cards, so an absent identifier simply never matches.
        if (UserSettings.canSeeMinibarModule()) {
            data += SpaceSquareItem(ConsumptionTaskData.MINIBAR, this, space).withIdentifier(2)
        }
        if (UserSettings.canSeeCosmeticsModule()) {
            data += SpaceSquareItem(ConsumptionTaskData.COSMETICS, this, space).withIdentifier(3)
        }
        if (UserSettings.canSeeLaundryModule()) {
            data += SpaceSquareItem(ConsumptionTaskData.LAUNDRY, this, space).withIdentifier(4)
        }
        // The task and repair cards are always present with done and total counts; updateTaskCount
        // and updateRepairCount refresh them through identifiers 5 and 6.
        data += SpaceSquareItem(ConsumptionTaskData.TASKS, this, space, spaceData.doneTaskCount, spaceData.allTaskCount).withIdentifier(5)
        data += SpaceSquareItem(ConsumptionTaskData.REPAIRS, this, space, spaceData.doneRepairCount, spaceData.allRepairCount).withIdentifier(6)
        if (UserSettings.canSeeQuickInspectionModule()) {
            data += SpaceSquareItem(ConsumptionTaskData.QUICK_INSPECTION, this, space, spaceData.doneQuickInspectionCount, spaceData.allQuickInspectionCount).withIdentifier(7)
        }
        // The questionnaire card, identifier 8, is added only when the space has questionnaires;
        // updateQuestionnaireCount can add or remove it later.
        if (spaceData.allQuestionnaire.isNotEmpty()) {
            data += SpaceSquareItem(ConsumptionTaskData.QUESTIONNAIRES, this, space,
                    spaceData.allCompletedQuestionnaireCount, spaceData.allDraftQuestionnaireCount).withIdentifier(8)
        }

        // set replaces every item at once, and the adapter is attached to the list only after it
        // holds the new cards.
        fastItemAdapter.set(data)

        recyclerView.adapter = fastItemAdapter

        // changeStatusClicked reuses the dialog already registered under its tag and does not show
        // it again while it is still added.
        if(openCleannessDialog) {
            changeStatusClicked(space)
        }

        Timber.i("SpaceDetailsFragment reservations: ${spaceData.reservations} space: ${space.id}, ${space.calculatedStatus}")
        SpaceDetailsIdlingResource.spaceDetailsLoaded()
    }

    /**
     * Opens the attribute dialog when the user may edit attributes, edit the wash-needed attribute
     * or see the ECO attribute, and only while the fragment state is not yet saved.
     */
    override fun attributeSelected(space: Space) {
        if ((UserSettings.canEditSpaceAttributes() || UserSettings.canEditSpaceAttributeWashNeeded() || UserSettings.canSeeSpaceAttributeECO()) && !isStateSaved) {
            if (!isStateSaved) {
                val args = AttributeDialog.generateArgs(space.attributes)
                // An existing dialog is looked up by tag so a repeated tap reuses it; arguments
                // are set and show is called only when it is not already added, which prevents a
                // second copy.
                childFragmentManager.findFragmentByTag("space_attribute_dialog")
                        .let { it as? DialogFragment ?: AttributeDialog() }.apply {
                            if (!isAdded) {
                                arguments = args
                                show(this@SpaceDetailsFragment.childFragmentManager, "space_attribute_dialog")
                            }
                        }
            } else {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
            }


        }
    }

    /**
     * Shows the cleanness dialog for the space. Fragment transactions after the state is saved
     * would throw, so that case is only recorded to Crashlytics.
     */
    override fun changeStatusClicked(space: Space) {
        if (!isStateSaved) {
            val args = CleannessDialog.generateArgs(space)
            childFragmentManager.findFragmentByTag("space_cleanness_dialog")
                    .let { it as? DialogFragment ?: CleannessDialog() }.apply {
                        if (!isAdded) {
                            arguments = args
                            show(this@SpaceDetailsFragment.childFragmentManager, "space_cleanness_dialog")
                        }
                    }
        } else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
        }
    }

    /**
     * Consumes the back press and returns true while tracking is on and no finished state has been
     * sent. The caller's params are stored in the dialog bundle so onMessageDialogResult can carry
     * out the same navigation later. If the state is already saved, the press is still consumed
     * but no dialog appears; in all other cases the base class decides.
     */
    override fun handleBackPress(activity: BaseActivity, params: Bundle): Boolean {
        logFragmentState("handleBackPress")
        return if (isTrackingCleaningProgress() && !isTrackingFinished) {
            if (!isStateSaved) {
                val bundle = Bundle().apply { putBundle("back_press_params", params) }
                childFragmentManager.showYesNoDialog("leave_space_dialog", R.string.warning, R.string.space_leave_dialog_text, bundle)
            } else {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
            }

            true
        } else super.handleBackPress(activity, params)
    }

    override fun openTurnDownDialog(space: Space) {
    }

    /**
     * The turn-down dialog opens only in the turn-down module, and it follows the same
     * reuse-by-tag and saved-state rules as the other dialogs.
     */
    override fun turnDownClicked(space: Space) {
        if (isTurnDownModule) {
            if (!isStateSaved) {
                TurnDownDialog.generateArgs(space).let { args ->
                    childFragmentManager.findFragmentByTag("space_turn_down_dialog")
                            .let { it as? DialogFragment ?: TurnDownDialog() }.apply {
                                if (!isAdded) {
                                    arguments = args
                                    show(this@SpaceDetailsFragment.childFragmentManager, "space_turn_down_dialog")
                                }
                            }
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
            }
        }
    }

    /**
     * All three reservation callbacks ignore the single changed reservation and rebuild the
     * reservation cards from the full list.
     */
    override fun addReservation(reservation: Reservation, reservations: MutableList<Reservation>) = updateReservations(reservations)

    override fun removeReservation(reservation: Reservation, reservations: MutableList<Reservation>) = updateReservations(reservations)

    override fun updateReservation(reservation: Reservation, changes: DataChanges, reservations: MutableList<Reservation>) = updateReservations(reservations)

    /**
     * Replaces the reservation cards in place without touching the status, SOP or square cards,
     * and applies the same status filter and grouping as showData.
     */
    private fun updateReservations(data: List<Reservation>) {
        // Skipped entirely when the fragment has no context, because the date locale comes from
        // it.
        context?.let { context ->
            val relevantReservations = data.filter {
                it.status == ReservationStatus.CHECKED_IN.id
                        || it.status == ReservationStatus.DUE_IN.id
                        || it.status == ReservationStatus.DUE_OUT.id
            }

            val reservations = relevantReservations.groupBy { it.status }

            val items = mutableListOf<IItem<*>>()

            reservations.keys.forEachIndexed { index, it ->
                items += SpaceDetailsReservationsItem(reservations[it] ?: emptyList(), context.getDateLocale(), data.count() % 2 != 0 && index == data.count()-1, this)
            }

            val resItems = items.filterIsInstance<SpaceDetailsReservationsItem>()

            resItems.forEachIndexed { index, reservationCard ->
                reservationCard.isWideCard = index == 0 && (items.size == 3 || items.size == 1)
            }

            // Collects the adapter positions of the current reservation cards, wherever they sit
            // in the list.
            val resIds = mutableListOf<Int>()
            fastItemAdapter.adapterItems.forEachIndexed { index, iItem ->
                if (iItem is SpaceDetailsReservationsItem) resIds += index
            }

            // Remove from the highest position down so the remaining positions stay valid
            resIds.sortedByDescending { it }.forEach {
                fastItemAdapter.remove(it)
            }
            // The new cards are inserted from position 1, after the card at position 0, which
            // showData fills with the status card.
            fastItemAdapter.add(1, items)

            // A full data set refresh follows, so every card is rebound and not only the
            // reservation cards.
            fastItemAdapter.notifyAdapterDataSetChanged()
        }
    }

    /**
     * Ignores empty change sets. For each card it checks the flags that concern that card's
     * identifier, swaps in the new Space and rebinds only that position; identifier 8 is not
     * handled here.
     */
    override fun updateSpace(space: Space, changes: DataChanges) {
        if (!changes.hasChange()) return

        // The title depends on the cleanup assignee, so it is rebuilt only when a workday or
        // turn-down cleanup changed.
        if (changes.hasChange(Space.CHANGE_CLEANUP_WORKDAY) || changes.hasChange(Space.CHANGE_CLEANUP_TURN_DOWN)) {
            invalidateToolbarTitle()
        }

        fastItemAdapter.adapterItems.forEachIndexed { index, item ->
            when (item.identifier) {
                // The status card reacts to cleanness, status, attribute, title, laundry date,
                // cleanup and calculated status changes. For example, a change set holding only
                // CHANGE_CONSUMPTION_MINIBAR rebinds card 2 and leaves card 1 as it is.
                1L -> {
                    if (changes.hasChange(Space.CHANGE_CLEANNESS)
                            || changes.hasChange(Space.CHANGE_STATUS)
                            || changes.hasChange(Space.CHANGE_ATTRIBUTES)
                            || changes.hasChange(Space.CHANGE_TITLE)
                            || changes.hasChange(Space.CHANGE_LAST_LAUNDRY_DATE)
                            || changes.hasChange(Space.CHANGE_CLEANUP_TURN_DOWN)
                            || changes.hasChange(Space.CHANGE_CLEANUP_WORKDAY)
                            || changes.hasChange(Space.CHANGE_CALCULATED_STATUS)) {
                        (item as? SpaceDetailsStatusItem)?.space = space
                        fastItemAdapter.notifyAdapterItemChanged(index)
                    }
                }
                2L -> {
                    if (changes.hasChange(Space.CHANGE_CONSUMPTION_MINIBAR)) {
                        (item as? SpaceSquareItem)?.space = space
                        fastItemAdapter.notifyAdapterItemChanged(index)
                    }
                }
                4L -> {
                    if (changes.hasChange(Space.CHANGE_CONSUMPTION_LAUNDRY)) {
                        (item as? SpaceSquareItem)?.space = space
                        fastItemAdapter.notifyAdapterItemChanged(index)
                    }
                }
                3L -> {
                    if (changes.hasChange(Space.CHANGE_CONSUMPTION_COSMETICS)) {
                        (item as? SpaceSquareItem)?.space = space
                        fastItemAdapter.notifyAdapterItemChanged(index)
                    }
                }
                5L -> {
                    if (changes.hasChange(Space.CHANGE_CONSUMPTION_TASK)) {
                        (item as? SpaceSquareItem)?.space = space
                        fastItemAdapter.notifyAdapterItemChanged(index)
                    }
                }
                6L -> {
                    if (changes.hasChange(Space.CHANGE_CONSUMPTION_REPAIR)) {
                        (item as? SpaceSquareItem)?.space = space
                        fastItemAdapter.notifyAdapterItemChanged(index)
                    }
                }
                7L -> {
                    if (changes.hasChange(Space.CHANGE_CONSUMPTION_QUICK_INSPECTION)) {
                        (item as? SpaceSquareItem)?.space = space
                        fastItemAdapter.notifyAdapterItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * The counter callbacks map to identifiers: tasks to 5, repairs to 6 and flaw cleanings to 7,
     * the quick inspection card.
     */
    override fun updateTaskCount(total: Int, done: Int?) {
        updateAssignmentItemCount(5L, total, done)
    }

    override fun updateRepairCount(total: Int, done: Int?) {
        updateAssignmentItemCount(6L, total, done)
    }

    override fun updateFlawCleaningCount(total: Int, done: Int?) {
        updateAssignmentItemCount(7L, total, done)
    }

    /**
     * Keeps the questionnaire card in step with the presenter: it updates the card when it exists,
     * adds it when missing and removes it when shouldExist is false.
     */
    override fun updateQuestionnaireCount(shouldExist: Boolean, total: Int, completed: Int) {
        if (shouldExist) {
            // getAdapterPosition returns -1 when no item has identifier 8.
            val itemWithQuestionnaire = fastItemAdapter.itemAdapter.getAdapterPosition(8L) > -1
            if (itemWithQuestionnaire) {
                updateAssignmentItemCount(8L, total, completed)
            } else {
                // Adding needs a loaded space, and without one the call does nothing; the new card
                // is appended at the end of the list.
                spaceDetailsPresenter.space?.let {
                    fastItemAdapter.itemAdapter.add(
                        SpaceSquareItem(ConsumptionTaskData.QUESTIONNAIRES, this, it, completed, total)
                            .withIdentifier(8L))
                }
            }
        } else {
            // Removing by identifier is harmless when the card is already absent.
            fastItemAdapter.itemAdapter.removeByIdentifier(8L)
        }
    }

    /**
     * Updates and rebinds every card with the given identifier; a null done count is stored as is.
     */
    private fun updateAssignmentItemCount(id: Long, total: Int, done: Int?) {
        fastItemAdapter.adapterItems.forEachIndexed { index, item ->
            if (item.identifier == id) {
                (item as? SpaceSquareItem)?.doneAssignmentCount = done
                (item as? SpaceSquareItem)?.allAssignmentCount = total
                fastItemAdapter.notifyAdapterItemChanged(index)
            }
        }
    }

    //--------------- ERROR HANDLING ----------------\\
    override fun showError(cause: Throwable) { context?.let { spaceDetailsPresenter.logout(it, cause) } }

    override fun onDestroy() {
        super.onDestroy()
        spaceDetailsPresenter.detachView()
    }

    /**
     * Receives a cleanness value or an attribute id from the cleanness dialog. It first logs
     * analytics: a cleanness event when the id matches a Cleanness value, or an add or remove
     * event for the three listed attributes, chosen by whether the space has the attribute now.
     * Then it asks the presenter to apply the change.
     */
    override fun statusSelected(id: String) {
        val activity = activity as? BaseActivity

        activity?.let { activity ->
            val newCleanness = Cleanness.values().firstOrNull { it.value == id }

            if (newCleanness != null) {
                (activity.application as? FacilityApplication)?.logAnalyticsEvent(
                        AnalyticsKeys.Action.CHANGE_CLEANNESS,
                        AnalyticsKeys.Type.CHANGE_CLEANNESS,
                        AnalyticsKeys.SubType.fromSpaceCleanness(newCleanness)
                )
            }

            spaceDetailsPresenter.space?.let { space ->
                if (id == Attributes.DO_NOT_DISTURB) {
                    (activity.application as? FacilityApplication)?.logAnalyticsEvent(
                            AnalyticsKeys.Action.CHANGE_SPACE_ATTRIBUTE,
                            if (space.attributes.contains(Attributes.DO_NOT_DISTURB)) AnalyticsKeys.Type.REMOVE_ATTRIBUTE
                            else AnalyticsKeys.Type.ADD_ATTRIBUTE,
                            AnalyticsKeys.SubType.fromSpaceAttribute(Attributes.DO_NOT_DISTURB)
                    )
                } else if (id == Attributes.TURN_DOWN_DO_NOT_DISTURB) {
                    (activity.application as? FacilityApplication)?.logAnalyticsEvent(
                            AnalyticsKeys.Action.CHANGE_SPACE_ATTRIBUTE,
                            if (space.attributes.contains(Attributes.TURN_DOWN_DO_NOT_DISTURB)) AnalyticsKeys.Type.REMOVE_ATTRIBUTE
                            else AnalyticsKeys.Type.ADD_ATTRIBUTE,
                            AnalyticsKeys.SubType.fromSpaceAttribute(Attributes.TURN_DOWN_DO_NOT_DISTURB)
                    )
                } else if (id == Attributes.GUEST_DECLINED_CLEANING) {
                    (activity.application as? FacilityApplication)?.logAnalyticsEvent(
                            AnalyticsKeys.Action.CHANGE_SPACE_ATTRIBUTE,
                            if (space.attributes.contains(Attributes.GUEST_DECLINED_CLEANING)) AnalyticsKeys.Type.REMOVE_ATTRIBUTE
                            else AnalyticsKeys.Type.ADD_ATTRIBUTE,
                            AnalyticsKeys.SubType.fromSpaceAttribute(Attributes.GUEST_DECLINED_CLEANING)
                    )
                } else Unit
            }
        }

        // sendUpdatedSpace gets two failure callbacks, one for a generic error and one for a
        // missing workday cleanup, each shown as a toast only while a context exists. A non-null
        // result is the updated space used for progress reporting.
        spaceDetailsPresenter.sendUpdatedSpace(id, userId, {
            context?.let {
                Toast.makeText(it, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show()
            }
        }, {
            context?.let {
                Toast.makeText(it, R.string.error_workday_cleanup_does_not_exist, Toast.LENGTH_SHORT).show()
            }
        })?.let { updatedSpace ->
            if (isRoomView) {
                // Room view always reports IN_PROGRESS first, then the outcome that the selected
                // id maps to.
                sendCleannessProgress(CleaningProgressState.IN_PROGRESS, updatedSpace)
                sendCleannessProgress(id, updatedSpace, isTrackingFinished)
            } else if (isTrackingCleaningProgress()) {
                // The finished flag is read before IN_PROGRESS is sent, because that call resets
                // it; the saved value tells the mapping whether the previous state had finished.
                // For example, after CLEANED was sent, choosing DIRTY sends IN_PROGRESS and then
                // FINISHED_FAILURE.
                val wasTrackingFinished = isTrackingFinished
                if (wasTrackingFinished) sendCleannessProgress(CleaningProgressState.IN_PROGRESS, updatedSpace)
                sendCleannessProgress(id, updatedSpace, wasTrackingFinished)
            }
        }
    }

    /**
     * @param statusType cleanness or attribute type
     * @param isPreviousStateFinished will be true if we were on finished state -> ready to start prev state
     */
    private fun sendCleannessProgress(statusType: String, space: Space, isPreviousStateFinished: Boolean) {
        // DIRTY fails, while CLEANED and FOR_APPROVAL_SECOND succeed; FOR_APPROVAL fails when an
        // inspection is being tracked and succeeds otherwise. Ids not listed here, including the
        // turn-down do-not-disturb attribute, send nothing.
        if (statusType == Cleanness.DIRTY.value) {
            sendCleannessProgress(CleaningProgressState.FINISHED_FAILURE, space)
        } else if (statusType == Cleanness.FOR_APPROVAL.value) {
            val state = if (isTrackingInspection) CleaningProgressState.FINISHED_FAILURE else CleaningProgressState.FINISHED_SUCCESS
            sendCleannessProgress(state, space)
        } else if (statusType == Cleanness.FOR_APPROVAL_SECOND.value) {
            sendCleannessProgress(CleaningProgressState.FINISHED_SUCCESS, space)
        } else if (statusType == Cleanness.CLEANED.value) {
            sendCleannessProgress(CleaningProgressState.FINISHED_SUCCESS, space)
        } else if (statusType == Attributes.DO_NOT_DISTURB) {
            // Checks the attributes of the space passed in. If the space has the attribute, the
            // run fails; if not, it still fails unless the previous state had finished, in which
            // case nothing is sent.
            val attributes = space.attributes?.toMutableList() ?: mutableListOf()
            if (attributes.contains(Attributes.DO_NOT_DISTURB)) sendCleannessProgress(CleaningProgressState.FINISHED_FAILURE, space)
            // If don't disturb was selected and now we are changing attribute
            else if (!isPreviousStateFinished) sendCleannessProgress(CleaningProgressState.FINISHED_FAILURE, space)
        } else if (statusType == Attributes.GUEST_DECLINED_CLEANING) {
            val attributes = space.attributes?.toMutableList() ?: mutableListOf()
            if (attributes.contains(Attributes.GUEST_DECLINED_CLEANING)) sendCleannessProgress(CleaningProgressState.FINISHED_FAILURE, space)
            // If guest declined cleaning was selected and now we are changing attribute
            else if (!isPreviousStateFinished) sendCleannessProgress(CleaningProgressState.FINISHED_FAILURE, space)
        }
    }

    /**
     * Consumption cards whose type maps to an AddonType open consumption details, and unknown
     * types do nothing. A quantity of -1 opens the plain details; any other quantity is logged as
     * a quick add and passed on with the quick-add flag.
     */
    override fun consumptionItemClicked(data: ConsumptionTaskData, quantity: Int) {
        if (data.isConsumption) {
            AddonType[data.type]?.let { type ->
                if (quantity != -1) {
                    (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
                            AnalyticsKeys.Action.ADD,
                            AnalyticsKeys.Type.fromAddonType(type),
                            AnalyticsKeys.SubType.QUICK_FROM_ROOM
                    )
                    ConsumptionDetailsActivity.newInstance(requireContext(), type, spaceId, true, quantity)
                }
                else ConsumptionDetailsActivity.newInstance(requireContext(), type, spaceId)
            }
        } else {
            // Task, repair and quick inspection cards open the task list filtered to this space,
            // with the filter's tag as the fragment tag.
            when(data) {
                ConsumptionTaskData.TASKS -> FilterModel.SPACE_TASKS.let { filterModel ->
                    TasksFragment.newInstance(filterModel, spaceId).let { fragment ->
                        showFragment(fragment, filterModel.filterType.tag, true, fragment.arguments)
                    }
                }
                ConsumptionTaskData.REPAIRS -> FilterModel.SPACE_REPAIRS.let { filterModel ->
                    TasksFragment.newInstance(filterModel, spaceId).let { fragment ->
                        showFragment(fragment, filterModel.filterType.tag, true, fragment.arguments)
                    }
                }
                ConsumptionTaskData.QUICK_INSPECTION -> FilterModel.SPACE_FLAW_CLEANINGS.let { filterModel ->
                    TasksFragment.newInstance(filterModel, spaceId).let { fragment ->
                        showFragment(fragment, filterModel.filterType.tag, true, fragment.arguments)
                    }
                }
                ConsumptionTaskData.QUESTIONNAIRES -> {
                    (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
                        AnalyticsKeys.Action.CLICK,
                        AnalyticsKeys.Type.QUESTIONNAIRE,
                        AnalyticsKeys.SubType.FROM_ROOM
                    )
                    // Exactly one questionnaire opens its audit directly, with the space title in
                    // the current language as subtitle; zero or several questionnaires open the
                    // list for the space.
                    if (spaceDetailsPresenter.questionnaireCount.first.count() == 1) {
                        QuestionnaireAuditFragment.show(
                            fragment = this,
                            questionnaireId = spaceDetailsPresenter.questionnaireCount.first.first(),
                            referenceId = spaceId,
                            title = TranslationUtil.getString(requireContext(), R.string.questionnaire),
                            subtitle = spaceDetailsPresenter.space?.lang_title?.get(sharedPreferences.getLanguageId()),
                            isFromRoom = true
                        )
                    } else {
                        QuestionnaireSpaceListFragment.show(this,
                            spaceId = spaceId,
                            title = spaceDetailsPresenter.space?.getTitle(sharedPreferences.getLanguageId())
                        )
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * The quick-add path: consumption cards open details in quick-add mode, while task, repair and
     * quick inspection cards start AddTaskActivity with the matching assignment type for this
     * space.
     */
    override fun consumptionItemQuickAdd(data: ConsumptionTaskData) {
        if (data.isConsumption) {
            AddonType[data.type]?.let { type ->
                (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
                        AnalyticsKeys.Action.ADD,
                        AnalyticsKeys.Type.fromAddonType(type),
                        AnalyticsKeys.SubType.QUICK_FROM_ROOM
                )
                ConsumptionDetailsActivity.newInstance(requireContext(), type, spaceId, true)
            }
        } else {
            // Each branch logs its own analytics event before starting the add screen, so the
            // event type matches the assignment type passed.
            if (data == ConsumptionTaskData.REPAIRS) {
                (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
                        AnalyticsKeys.Action.ADD,
                        AnalyticsKeys.Type.fromAssignmentType(AssignmentType.Repair),
                        AnalyticsKeys.SubType.QUICK_FROM_ROOM
                )
                AddTaskActivity.start(requireContext(), AssignmentType.Repair, spaceId = spaceId, isViaSpace = true)
            } else if (data == ConsumptionTaskData.TASKS) {
                (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
                        AnalyticsKeys.Action.ADD,
                        AnalyticsKeys.Type.fromAssignmentType(AssignmentType.Task),
                        AnalyticsKeys.SubType.QUICK_FROM_ROOM
                )
                AddTaskActivity.start(requireContext(), AssignmentType.Task, spaceId = spaceId, isViaSpace = true)
            } else if (data == ConsumptionTaskData.QUICK_INSPECTION) {
                (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
                        AnalyticsKeys.Action.ADD,
                        AnalyticsKeys.Type.fromAssignmentType(AssignmentType.FlawCleaning),
                        AnalyticsKeys.SubType.QUICK_FROM_ROOM
                )
                AddTaskActivity.start(requireContext(), AssignmentType.FlawCleaning, spaceId = spaceId, isViaSpace = true)
            } else if (data == ConsumptionTaskData.QUESTIONNAIRES) {
                (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
                    AnalyticsKeys.Action.CLICK,
                    AnalyticsKeys.Type.QUESTIONNAIRE,
                    AnalyticsKeys.SubType.QUICK_FROM_ROOM
                )

                // Same one-versus-many choice as in consumptionItemClicked, but with quickAdd set
                // on both screens.
                if (spaceDetailsPresenter.questionnaireCount.first.count() == 1) {
                    QuestionnaireAuditFragment.show(
                        fragment = this,
                        questionnaireId = spaceDetailsPresenter.questionnaireCount.first.first(),
                        referenceId = spaceId,
                        title = TranslationUtil.getString(requireContext(), R.string.questionnaire),
                        subtitle = spaceDetailsPresenter.space?.lang_title?.get(sharedPreferences.getLanguageId()),
                        isFromRoom = true,
                        quickAdd = true
                    )
                } else {
                    QuestionnaireSpaceListFragment.show(this,
                        spaceId = spaceId,
                        title = spaceDetailsPresenter.space?.getTitle(sharedPreferences.getLanguageId()),
                        quickAdd = true
                    )
                }
            }
        }
    }

    /**
     * The change time comes from the device clock at the moment of the change and is sent with the
     * user id.
     */
    override fun attributeChanged(attribute: String) {
        val date = Timestamp.now()
        spaceDetailsPresenter.sendUpdatedAttributes(attribute, userId, date)
    }

    override fun spaceSOPClicked() {
        (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
            AnalyticsKeys.Action.OPEN_DETAILS,
            AnalyticsKeys.Type.ROOM_SOP
        )

        // The API URL preference gets a scheme only so that Uri.parse can extract its authority.
        // The page is then built as https on that authority with the path sops_mobile, plus the
        // access token and the Room SOPs folder as query parameters.
        val uri =
            Uri.Builder().scheme("https").authority(Uri.parse("https://${sharedPreferences.getApiUrl()}").authority).appendPath("sops_mobile")
                .appendQueryParameter("authCode", sharedPreferences.getAccessToken()).appendQueryParameter("folder", "Room SOPs").build()

        // Needs a context for the translated screen title; without one nothing opens.
        context?.let { context ->
            FlexWebFragment().let {
                showFragment(it, "sops_space_fragment", true, FlexWebFragment.generateArgs(uri, TranslationUtil.getString(context, R.string.room_sop)))
            }
        }
    }

    /**
     * Opens the guest overview for the reservation ids of the tapped group.
     */
    override fun reservationClicked(reservations: List<Reservation>) = GuestsOverviewFragment.newInstance(reservations.map { it.id }).let {
        showFragment(it, "guests_overview", true, it.arguments)
    }

    /**
     * Maps each dialog state to the matching cleanup state for this user; the do-not-disturb state
     * toggles through its own presenter call instead, and the id parameter is not used.
     */
    override fun turnDownState(id: Long, status: TurnDownDialog.State) {
        when(status) {
            TurnDownDialog.State.UNCOMPLETED -> spaceDetailsPresenter.changeTurnDownState(CleanupState.UNCOMPLETED, userId)
            TurnDownDialog.State.IN_PROGRESS -> spaceDetailsPresenter.changeTurnDownState(CleanupState.IN_PROGRESS, userId)
            TurnDownDialog.State.PAUSE -> spaceDetailsPresenter.changeTurnDownState(CleanupState.PAUSED, userId)
            TurnDownDialog.State.DONE -> spaceDetailsPresenter.changeTurnDownState(CleanupState.DONE, userId)
            TurnDownDialog.State.TURN_DOWN_DND -> spaceDetailsPresenter.changeTurnDownDND()
        }
    }

    // Return to source flow
    private fun invokeBackPressParams(params: Bundle) {
        // invoke_back_button takes precedence over invoke_bottom_menu. With neither set nothing
        // happens, and bottom navigation works only when the host is MainActivity.
        val item = params.getSerializable("invoke_bottom_menu") as? MenuItem
        if (params.getBoolean("invoke_back_button", false)) parentFragmentManager.popBackStack()
        else if (item != null) (activity as? MainActivity)?.invokeBottomNavigation(item)
    }

    /**
     * Records whether this state ends the run, then sends an audit for the first tracking mode
     * that applies: cleaning or room view as CLEANUP, then inspection, then space check. Each
     * needs a workday cleanup on the space; without one nothing is sent, but isTrackingFinished is
     * still updated.
     */
    private fun sendCleannessProgress(state: CleaningProgressState, space: Space) {
        isTrackingFinished = state == CleaningProgressState.FINISHED_SUCCESS || state == CleaningProgressState.FINISHED_FAILURE

        if (isTrackingCleanness || isRoomView) {
            val relevantCleanup = space.getCleanup(SpacesType.Workday)
            if (relevantCleanup != null) {
                spaceDetailsPresenter.sendWorkOrderAudit(WorkOrderAudit.new(CleaningType.CLEANUP, state, relevantCleanup.cleanupTypeId, space, sharedPreferences))
            }
        } else if (isTrackingInspection) {
            val relevantCleanup = space.getCleanup(SpacesType.Workday)
            if (relevantCleanup != null) {
                spaceDetailsPresenter.sendWorkOrderAudit(WorkOrderAudit.new(CleaningType.INSPECTION, state, relevantCleanup.cleanupTypeId, space, sharedPreferences))
            }
        } else if (isTrackingSpaceCheck) {
            val relevantCleanup = space.getCleanup(SpacesType.Workday)
            if (relevantCleanup != null) {
                spaceDetailsPresenter.sendWorkOrderAudit(WorkOrderAudit.new(CleaningType.ROOM_CHECK, state, relevantCleanup.cleanupTypeId, space, sharedPreferences))
            }
        }
    }

    /**
     * True when any of the three tracking flags is set; room view alone does not count, so it gets
     * no back-press confirmation.
     */
    private fun isTrackingCleaningProgress(): Boolean {
        return isTrackingCleanness || isTrackingInspection || isTrackingSpaceCheck
    }

}
