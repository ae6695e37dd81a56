/*
 * Shows one tab's filtered, sortable list of assignments and turns taps on its items into
 * navigation, dialogs or presenter calls. An injected presenter is attached in injectDependencies
 * before initUI starts observing. The presenter then pushes full lists through showAssignments and
 * incremental changes through batchAssignmentChange into the adapter. A state tap first looks the
 * assignment up through the presenter. Its tags pick a quick-check screen; otherwise its action
 * state picks a state dialog, a self-assign confirmation, the user picker or an on-hold prompt.
 * Dialog answers return to onMessageDialogResult keyed by dialog tag, and picker results flow
 * through a relay into presenter.addAssignees. When hosted with a tab id and request key, every
 * data change is reported to the parent as a fragment result.
 */
package si.peldero.facility.tasks

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import kotlinx.coroutines.withContext
import si.peldero.common.models.Assignment
import si.peldero.common.models.Assignment.AssignmentItemActionState.CHANGE_STATE_DIALOG
import si.peldero.common.models.Assignment.AssignmentItemActionState.DIRECTLY_TO_REASSIGN
import si.peldero.common.models.Assignment.AssignmentItemActionState.ON_HOLD
import si.peldero.common.models.Assignment.AssignmentItemActionState.REASSIGNED_DIALOG
import si.peldero.common.models.Assignment.AssignmentItemActionState.SELF_ASSIGN
import si.peldero.common.models.Assignment.AssignmentItemActionState.SELF_ASSIGN_NO_CONFIRMATION
import si.peldero.common.models.AssignmentTag
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.AssignmentType.FlawCleaning
import si.peldero.common.models.AssignmentType.Repair
import si.peldero.common.models.AssignmentType.Task
import si.peldero.common.models.FilterModel.CALENDAR
import si.peldero.common.models.FilterModel.COMMENTS
import si.peldero.common.models.FilterModel.FLAWS
import si.peldero.common.models.FilterModel.GUEST_ASSIGNMENTS
import si.peldero.common.models.FilterModel.REPAIRS
import si.peldero.common.models.FilterModel.REQUESTS
import si.peldero.common.models.FilterModel.SPACE_FLAW_CLEANINGS
import si.peldero.common.models.FilterModel.SPACE_REPAIRS
import si.peldero.common.models.FilterModel.SPACE_TASKS
import si.peldero.common.models.FilterModel.TASKS
import si.peldero.common.models.FilterModel.URGENT
import si.peldero.common.models.FilterModel.WORK_ORDERS
import si.peldero.common.models.Settings
import si.peldero.common.models.SyncFlag
import si.peldero.common.models.common.AddonType
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.assignment.detailed.AssignmentDetailedActivity
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.common.list.ScrollPosition
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity
import si.peldero.facility.notification.NotificationActionReceiver
import si.peldero.facility.notification.NotificationType
import si.peldero.facility.notification.Parameters
import si.peldero.facility.spaces.details.SpaceDetailsFragment
import si.peldero.facility.tasks.add.user.AssignmentUsersActivity
import si.peldero.facility.tasks.list.AssignmentDataItem
import si.peldero.facility.tasks.list.AssignmentsAdapter
import si.peldero.facility.util.assignmentStateChangeOptions
import si.peldero.facility.util.dimenPixelSize
import si.peldero.facility.util.getAssignmentItemActionState
import si.peldero.facility.util.showDocumentNotSyncedMessage
import si.peldero.facility.util.showFragment
import si.peldero.facility.util.showMessageDialog
import si.peldero.facility.util.showYesNoDialog
import si.peldero.network.AssignmentClickListener

class FilteredTaskListFragment : FlexListFragment(), AssignmentContract.View,
    AssignmentClickListener, AssignmentStateChangeListener {

    /**
     * Read lazily from the arguments written by newInstance. The non-null cast throws if the
     * fragment was created without a tab item, so newInstance is the required way to build this
     * fragment.
     */
    private val taskTabItem: TasksTabItem by lazy {
        arguments?.getParcelable<TasksTabItem>("args_task_tab_item") as TasksTabItem
    }
    /**
     * Read from the arguments on every access rather than cached. onAdapterDataChanged returns
     * early when this is null.
     */
    private val viewPagerTabId: Long?
        get() = arguments?.getLong("args_view_pager_tab_id")
    /**
     * Null when newInstance was given no request key, because getString yields null for an absent
     * or null value. In that case no counts are ever sent to the parent.
     */
    private val requestKey: String?
        get() = arguments?.getString("fragment_request_key")
    /**
     * The first lambda decides which items this tab keeps. The second is called when items are
     * inserted, with the start position and the count. The click listener handles both a tap on
     * the row and a tap on its state.
     */
    override val adapter =
        AssignmentsAdapter(
            {
                // Each candidate item is kept only if the tab item matches it, so the same adapter
                // type serves every filter model.
                taskTabItem.matchesItem(it)
            },
            { positionStart, itemCount ->
                // Keep the list at the top when items are inserted above the visible position
                if (positionStart == 0) {
                    // The current scroll position is taken before deciding whether to jump back to
                    // the top.
                    val scrollPosition = getScrollPosition(false)
                    // Example: the first visible row is 2 and 3 rows are inserted at 0, so 2 <= 3
                    // and the list jumps to row 0 with the old offset. If the first visible row is
                    // 10, the user has scrolled away and is left where they are.
                    if (scrollPosition != null && scrollPosition.position <= itemCount) {
                        scrollToPosition(ScrollPosition(0, scrollPosition.offset))
                    }
                }
            },
            object : AssignmentDataItem.OnClickListener {
                // Logs the open with the assignment type as an extra parameter, then opens the
                // details screen. Only the document reference id and the type are passed to that
                // screen.
                override fun onAssignmentClicked(
                    assignmentId: Long,
                    assignmentDocumentReferenceId: String,
                    assignmentType: AssignmentType
                ) {
                    (activity as? BaseActivity)?.apply {
                        (application as FacilityApplication).logAnalyticsEvent(AnalyticsKeys.Action.OPEN_DETAILS, AnalyticsKeys.Type.ASSIGNMENT, AnalyticsKeys.SubType.FROM_LIST) {
                            it.putString("assignment_type", assignmentType.value)
                        }

                        AssignmentDetailedActivity.newInstance(
                            this,
                            documentReferenceId = assignmentDocumentReferenceId,
                            type = assignmentType
                        )
                    }
                }

                // A tap on the state badge goes through the same routing as any other action on
                // the item.
                override fun onAssignmentStateClicked(
                    assignmentId: Long,
                    assignmentDocumentReferenceId: String
                ) {
                    assignmentActionClicked(assignmentDocumentReferenceId)
                }
            }
        )

    /**
     * Enables the sort handling, which ends in onNewSort.
     */
    override val isSortable: Boolean = true

    /**
     * Filled by injectDependencies, which must run before initUI because initUI calls into the
     * presenter.
     */
    @Inject
    lateinit var assignmentsPresenter: AssignmentsPresenter

    /**
     * Kept so onDestroy can end the relay subscription made in usersSubscribe.
     */
    private var selectUsersDisposable: Disposable? = null
    /**
     * The last "not yet synced" snackbar. assignmentActionClicked dismisses it before handling the
     * next tap.
     */
    private var snackBar: Snackbar? = null

    companion object {

        /**
         * The view pager tab id is put into the bundle only when it is non-null. The request key
         * is always put, possibly as null.
         */
        fun newInstance(
            taskTabItem: TasksTabItem,
            fragmentRequestKey: String? = null,
            viewPagerTabId: Long? = null
        ): FilteredTaskListFragment {
            return FilteredTaskListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("args_task_tab_item", taskTabItem)
                    putString("fragment_request_key", fragmentRequestKey)
                    viewPagerTabId?.let {
                        putLong("args_view_pager_tab_id", it)
                    }
                }
            }
        }
    }

    /**
     * Picks the empty-list message from the tab's filter model. TASKS has a special case: with
     * Default grouping and a tab id of 2, it shows the quick-inspection text, and any other id or
     * grouping shows the tasks text. The when is exhaustive over the filter models listed, so
     * adding a filter model requires a branch here.
     */
    override val emptyTextResId: Int get() {
        return when (taskTabItem.filterModel) {
            TASKS -> {
                if (taskTabItem.groupBy == AssignmentsPresenter.GroupBy.Default && taskTabItem.id == 2L) {
                    R.string.no_quickinspections
                } else {
                    R.string.no_tasks
                }
            }
            SPACE_TASKS -> {
                R.string.no_tasks
            }
            REPAIRS, SPACE_REPAIRS -> {
                R.string.no_repairs
            }
            SPACE_FLAW_CLEANINGS -> {
                R.string.no_quickinspections
            }
            URGENT -> {
                R.string.no_QUICKs
            }
            GUEST_ASSIGNMENTS -> {
                R.string.no_guest_activity
            }
            COMMENTS, CALENDAR -> {
                R.string.no_data
            }
            WORK_ORDERS -> {
                R.string.no_tasks
            }
            REQUESTS -> {
                R.string.no_repairs
            }
            FLAWS -> {
                R.string.no_quickinspections
            }
        }
    }

    /**
     * The empty-state image is the same icon the tab uses.
     */
    override val emptyImageResId: Int get() {
        return taskTabItem.getTabIconResId()
    }

    /**
     * The arrow pointing at the add button appears only for filters whose assignment type the user
     * may create. Every other filter returns false.
     */
    override val isEmptyArrowVisible: Boolean get() {
        return when (taskTabItem.filterModel) {
            TASKS, SPACE_TASKS -> UserAssignmentSettings.canAddAssignment(Task)
            REPAIRS, SPACE_REPAIRS -> UserAssignmentSettings.canAddAssignment(Repair)
            SPACE_FLAW_CLEANINGS -> UserAssignmentSettings.canAddAssignment(FlawCleaning)
            else -> false
        }
    }

    /**
     * The presenter must have this view attached before initUI starts observing, or pushed data
     * would have no view to land in.
     */
    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        assignmentsPresenter.attachView(this)
    }

    /**
     * Starts the assignment stream and then subscribes to picker results. Because the relay is a
     * BehaviorRelay, a picker result accepted before this subscription is still replayed to it.
     */
    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        assignmentsPresenter.observeAssignments()
        usersSubscribe()
    }

    /**
     * Adds bottom padding so the last row can scroll clear of the add button. The padding is
     * applied only when the user may add the tab's assignment type. GUEST_ASSIGNMENTS keeps
     * whatever padding the base class set.
     */
    override fun onRecyclerViewCreated(recyclerView: RecyclerView) {
        super.onRecyclerViewCreated(recyclerView)

        if (taskTabItem.filterModel != GUEST_ASSIGNMENTS) {
            // Filters other than the task and repair ones map to null, and that null is passed on
            // to the permission check as is.
            val assignmentTypePermission: AssignmentType? =
                when (taskTabItem.filterModel) {
                    TASKS, SPACE_TASKS -> Task
                    REPAIRS, SPACE_REPAIRS -> Repair
                    else -> null
                }

            val bottomMargin = if (UserAssignmentSettings.canAddAssignment(assignmentTypePermission)) {
                recyclerView.context.dimenPixelSize(R.dimen.list_item_bottom_fab_margin)
            } else {
                0
            }

            // Replaces all four paddings, setting left, top and right to 0.
            recyclerView.setPadding(
                0, 0, 0, bottomMargin
            )
        }
    }

    /**
     * Rebuilds the sort comparator, saves the scroll position, then refreshes the data on the main
     * thread. The saved position is restored in the completion callback, after the re-sorted data
     * is in place.
     */
    override fun onNewSort() {
        adapter.updateSortComparator()
        val position = getScrollPosition()
        launchOnMain {
            adapter.notifyDataChanged {
                position?.let { scrollToPosition(it) }
            }
        }
    }

    /**
     * Sends the parent a bundle with the tab id and the new item count, but only when both the tab
     * id and the request key exist. With Assignee grouping, it also sends completed and
     * uncompleted counts. Those counts are computed on the adapter's dispatcher.
     */
    override suspend fun onAdapterDataChanged(newCount: Int, newData: List<FlexListAdapter.DataItem>) {
        super.onAdapterDataChanged(newCount, newData)
        try {
            val viewPagerTabId = this.viewPagerTabId ?: return
            val requestKey = this.requestKey ?: return
            val childResult = Bundle()
            childResult.putLong("extra_child_fragment_tab_id", viewPagerTabId)
            childResult.putInt("extra_child_fragment_adapter_count", newCount)
            if (taskTabItem.groupBy == AssignmentsPresenter.GroupBy.Assignee) {
                withContext(adapter.dispatcher) {
                    // Example: rows in the states DONE, ARCHIVED, DONE, OPEN and a header row give
                    // completed 3 and uncompleted 1. The header is not an AssignmentDataItem, so
                    // newCount can be larger than the sum of the two counts.
                    var uncompletedCount = 0
                    var completedCount = 0
                    newData.forEach {
                        if (it is AssignmentDataItem) {
                            when (it.state) {
                                Assignment.State.DONE,
                                Assignment.State.ARCHIVED -> {
                                    completedCount++
                                }
                                else -> {
                                    uncompletedCount++
                                }
                            }
                        }
                    }

                    childResult.putInt("extra_child_fragment_uncompleted_count", uncompletedCount)
                    childResult.putInt("extra_child_fragment_completed_count", completedCount)
                }
            }

            setFragmentResult(requestKey, childResult)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun showAssignments(
        assignmentList: List<Assignment>,
        dataItemList: List<AssignmentDataItem>
    ) {
        // The adapter gets its own copy of the list, so later changes to the caller's list do not
        // reach the adapter.
        adapter.initAssignmentItems(dataItemList.toList())
    }

    /**
     * Applies incremental changes without reloading the whole list.
     */
    override fun batchAssignmentChange(listDataChanges: List<AssignmentContract.AssignmentDataChange>) {
        adapter.batchAssignmentChange(listDataChanges)
    }

    /**
     * Disposes the relay subscription before detaching the presenter, so a late picker result
     * cannot call a detached presenter.
     */
    override fun onDestroy() {
        selectUsersDisposable?.dispose()
        selectUsersDisposable = null
        assignmentsPresenter.detachView()
        super.onDestroy()
    }

    /**
     * The scrollable view is the parent fragment's tab layout. It is null when there is no parent
     * or the parent has no view.
     */
    override fun getScrollableView(): TabLayout? {
        return parentFragment?.view?.findViewById(R.id.tabLayout)
    }

    /**
     * Errors are passed to the presenter's logout together with a context. When the fragment has
     * no context, nothing happens.
     */
    override fun showError(cause: Throwable) {
        context?.let { assignmentsPresenter.logout(it, cause) }
    }

    /**
     * Handles answers from the yes/no dialogs this fragment opens. Every handled dialog stores the
     * assignment's document reference id in its bundle, and a result without that id is ignored
     * entirely. Tags not listed here, such as the sub-assignment warning, fall through with no
     * action.
     */
    override fun onMessageDialogResult(
        tag: String,
        option: FlexMessageDialog.Option,
        bundle: Bundle?,
        result: Bundle
    ) {
        bundle?.getString("assignment_document_reference_id")?.let {
            when (tag) {
                "confirm_self_assign_dialog" -> {
                    when (option) {
                        FlexMessageDialog.Option.YES -> {
                            // The assignment is looked up again at answer time, and the current
                            // user's id from shared preferences is added as an assignee.
                            assignmentsPresenter.getAssignmentAndSpace(it) { assignment, _ ->
                                assignment.addAssignee(sharedPreferences.getUserId())
                            }
                        }
                        FlexMessageDialog.Option.NO -> {
                            // Do nothing...
                        }
                        else -> {
                            // Do nothing...
                        }
                    }
                }
                "assignment_is_on_hold_dialog" -> {
                    when (option) {
                        FlexMessageDialog.Option.YES -> {
                            val childFragmentManager = childFragmentManager
                            // FragmentManager throws IllegalStateException when a dialog is
                            // committed after the state was saved. The state is therefore checked
                            // first, and the skipped dialog is reported to Crashlytics instead.
                            if (isStateSaved.not()) {
                                // Saying yes to the on-hold warning opens a second confirmation,
                                // and only that second answer releases the hold.
                                childFragmentManager.showYesNoDialog(
                                    "confirm_remove_on_hold_dialog",
                                    R.string.un_onhold,
                                    R.string.question_onhold_remove,
                                    Bundle().apply {
                                        putString("assignment_document_reference_id", it)
                                    }
                                )
                            } else {
                                FirebaseCrashlytics.getInstance()
                                    .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
                            }
                        }
                        FlexMessageDialog.Option.NO -> {
                            // Do nothing...
                        }
                        else -> {
                            // Do nothing...
                        }
                    }
                }
                "confirm_remove_on_hold_dialog" -> {
                    when (option) {
                        FlexMessageDialog.Option.YES -> {
                            // Releases the hold on behalf of the current user.
                            assignmentsPresenter.releaseOnHold(it,sharedPreferences.getUserId() )
                        }
                        FlexMessageDialog.Option.NO -> {
                            // Do nothing...
                        }
                        else -> {
                            // Do nothing...
                        }
                    }
                }
                "confirm_cleaning_after_repair_dialog" -> {
                    // The target state comes from the bundle written by showSpaceDirtyDialog. YES
                    // passes true as the third argument and every other answer, including a
                    // dismissal, passes false. The state change therefore goes ahead in both
                    // cases.
                    val state = bundle.getSerializable("assignment_state") as Assignment.State
                    if (option == FlexMessageDialog.Option.YES) {
                        assignmentsPresenter.changeStateOfAssignment(it, state, true)
                    } else {
                        assignmentsPresenter.changeStateOfAssignment(it, state, false)
                    }
                }
            }
        }
    }

    /**
     * Asks whether the space needs cleaning after the change. The document reference id and the
     * target state travel in the bundle so that the answer can complete the same state change.
     */
    override fun showSpaceDirtyDialog(
        assignmentDocumentReferenceId: String,
        state: Assignment.State
    ) {
        val childFragmentManager = childFragmentManager
        if (isStateSaved.not()) {
            childFragmentManager.showYesNoDialog(
                "confirm_cleaning_after_repair_dialog",
                R.string.cleaning_after_repair,
                R.string.cleanup_after_assignment,
                Bundle().apply {
                    putString("assignment_document_reference_id", assignmentDocumentReferenceId)
                    putSerializable("assignment_state", state)
                }
            )
        } else {
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
        }
    }

    /**
     * A plain warning. Its answer matches no branch in onMessageDialogResult.
     */
    override fun showSubAssignmentsNotCompletedDialog() {
        val childFragmentManager = childFragmentManager
        if (isStateSaved.not()) {
            childFragmentManager.showMessageDialog(
                "sub_assignment_not_completed_dialog",
                R.string.warning,
                R.string.assignment_cant_be_completed_before_sub_assignments
            )
        } else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
        }
    }

    /**
     * Loads the assignment, then does one of three things. Not editable: it shows the not-synced
     * message. No state options: it shows a long toast. Otherwise: it opens the state dialog.
     */
    fun openAssignmentStateDialog(assignmentDocumentReferenceId: String) {
        assignmentsPresenter.getAssignmentAndSpace(assignmentDocumentReferenceId) { assignment, _ ->
            if (assignment.canEditAssignment()) {
                val assignmentStates = assignmentStateChangeOptions(assignment)
                if (assignmentStates.isNotEmpty()) {
                    val childFragmentManager = childFragmentManager
                    if (isStateSaved.not()) {
                        val args =
                            AssignmentStateDialog.generateArgs(
                                assignment.documentReferenceId,
                                assignmentStates
                            )
                        (childFragmentManager.findFragmentByTag("assignment_state_dialog") as? DialogFragment
                            ?: AssignmentStateDialog()).let {
                            if (it.isAdded.not()) {
                                it.arguments = args
                                it.show(
                                    childFragmentManager,
                                    "assignment_state_dialog"
                                )
                            }
                        }
                    } else {
                        FirebaseCrashlytics.getInstance()
                            .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
                    }
                } else {
                    activity?.let {
                        Toast.makeText(
                            it,
                            TranslationUtil.getString(
                                it,
                                R.string.There_is_no_available_assignment_state_that_you_can_choose_settings
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                // Uses the fragment's view, so nothing is shown once the view is gone.
                view?.showDocumentNotSyncedMessage()
            }
        }
    }

    /**
     * Forwards the chosen state to the presenter using its two-argument form.
     */
    override fun changeAssignmentStateTo(
        state: Assignment.State,
        assignmentDocumentReferenceId: String
    ) {
        assignmentsPresenter.changeStateOfAssignment(
            assignmentDocumentReferenceId,
            state
        )
    }

    /**
     * The event type comes from the assignment's type and the subtype from the target state.
     */
    override fun logAnalyticsEvent(assignment: Assignment, state: Assignment.State) {
        (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
            AnalyticsKeys.Action.CHANGE_STATE,
            AnalyticsKeys.Type.fromAssignmentType(assignment.assignmentType),
            AnalyticsKeys.SubType.fromAssignmentState(state)
        )
    }

    /**
     * First marks the assignment's events as seen, then opens a screen chosen by the action
     * string. SpaceCheck opens space details with the cleanliness dialog. MinibarCheck and
     * CosmeticsCheck open consumption details for the space. Any other action goes through the
     * notification quick-info activity. In the three tag cases, nothing opens when the assignment
     * has no space id, although the events are still marked as seen.
     */
    private fun assignmentQuickInfoAction(
        activity: Activity,
        assignment: Assignment,
        action: String?
    ) {
        assignmentsPresenter.updateAssignmentEventsAsSeen(assignment.id)

        if (action == AssignmentTag.SpaceCheck.value) {
            assignment.id_space?.let { spaceId ->
                val bundle = Bundle().apply {
                    // The space id is converted to a Long before it is put into the bundle.
                    putLong("spaceId", spaceId.toLong())
                    putBoolean("openCleannessDialog", true)
                    // The progress flag is set from whether the settings contain the pre-space
                    // dialog group.
                    putBoolean(
                        "isTrackingSpaceCheckProgress",
                        Settings.containsGroup(Settings.groups_show_pre_space_dialog)
                    )
                    putString(
                        "urgent_assignment_document_ref_id",
                        assignment.documentReference.id
                    )

                    (activity.application as? FacilityApplication)?.logAnalyticsEvent(
                        AnalyticsKeys.Action.OPEN_DETAILS,
                        AnalyticsKeys.Type.SPACE,
                        AnalyticsKeys.SubType.FROM_URGENT_LIST
                    ) {
                        putLong("space_id", spaceId.toLong())
                    }
                }

                // The space details fragment gets the bundle built above and is shown under the
                // tag "SpaceDetails".
                showFragment(
                    SpaceDetailsFragment.newInstance(),
                    "SpaceDetails",
                    true,
                    bundle
                )
            }
        } else if (action == AssignmentTag.MinibarCheck.value) {
            assignment.id_space?.let { spaceId ->
                ConsumptionDetailsActivity.newInstance(
                    activity,
                    AddonType.MINIBAR,
                    spaceId.toLong(),
                    true,
                    assignmentDocumentReferenceId = assignment.documentReference.id
                )
            }
        } else if (action == AssignmentTag.CosmeticsCheck.value) {
            assignment.id_space?.let { spaceId ->
                ConsumptionDetailsActivity.newInstance(
                    activity,
                    AddonType.COSMETICS,
                    spaceId.toLong(),
                    true,
                    assignmentDocumentReferenceId = assignment.documentReference.id
                )
            }
        } else {
            // Any other action, including null, is wrapped in Parameters and routed through the
            // notification receiver's activity intent.
            ContextCompat.startActivity(
                activity,
                NotificationActionReceiver.getActivityIntent(
                    activity,
                    NotificationType.AssignmentQuickInfo.type,
                    Parameters(assignment, action)
                ),
                null
            )
        }
    }

    /**
     * Entry point for a tap on an item's state. Tags are checked in a fixed order: MinibarCheck,
     * then SpaceCheck, then CosmeticsCheck. For example, an assignment tagged with both SpaceCheck
     * and MinibarCheck goes to the minibar screen. Untagged assignments are handled by their
     * action state, but only when their sync flag allows editing.
     */
    fun assignmentActionClicked(assignmentDocumentReferenceId: String) {
        assignmentsPresenter.getAssignmentAndSpace(assignmentDocumentReferenceId) { assignment, space ->
            snackBar?.dismiss()

            // requireActivity throws if the fragment is detached by the time the lookup callback
            // runs.
            val activity = requireActivity()
            if (assignment.tags?.contains(AssignmentTag.MinibarCheck.value) == true) {
                assignmentQuickInfoAction(activity, assignment, AssignmentTag.MinibarCheck.value)
            } else if (assignment.tags?.contains(AssignmentTag.SpaceCheck.value) == true) {
                assignmentQuickInfoAction(activity, assignment, AssignmentTag.SpaceCheck.value)
            } else if (assignment.tags?.contains(AssignmentTag.CosmeticsCheck.value) == true) {
                assignmentQuickInfoAction(activity, assignment, AssignmentTag.CosmeticsCheck.value)
            } else {
                // Unsynced assignments get a snackbar instead of any action.
                if (SyncFlag.isAvailableToEdit(assignment.sync_flag)) {
                    // The action state is derived from both the assignment and its space.
                    when (assignment.getAssignmentItemActionState(space)) {
                        CHANGE_STATE_DIALOG -> {
                            openAssignmentStateDialog(assignmentDocumentReferenceId)
                        }
                        // In this path both self-assign variants ask for confirmation. openAction,
                        // by contrast, adds the user directly for SELF_ASSIGN_NO_CONFIRMATION.
                        SELF_ASSIGN_NO_CONFIRMATION,
                        SELF_ASSIGN -> {
                            val childFragmentManager = childFragmentManager
                            if (isStateSaved.not()) {
                                childFragmentManager.showYesNoDialog(
                                    "confirm_self_assign_dialog",
                                    R.string.self_assign,
                                    R.string.question_self_assign_assignment,
                                    Bundle().apply {
                                        putString(
                                            "assignment_document_reference_id",
                                            assignmentDocumentReferenceId
                                        )
                                    }
                                )
                            } else {
                                FirebaseCrashlytics.getInstance()
                                    .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
                            }
                        }
                        DIRECTLY_TO_REASSIGN -> {
                            // Opens the user picker. Its result arrives in the selectUsers
                            // callback and then travels through the relay.
                            selectUsers.launch(
                                AssignmentUsersActivity.IntentParams(
                                    assignmentDocumentReferenceId,
                                    assignment.assignmentType
                                )
                            )
                        }
                        REASSIGNED_DIALOG -> {
                            val childFragmentManager = childFragmentManager
                            if (isStateSaved.not()) {
                                val args =
                                    AssignmentAssignDialog.generateArgs(
                                        assignmentDocumentReferenceId
                                    )
                                (childFragmentManager.findFragmentByTag("assignment_assign_dialog") as? DialogFragment
                                    ?: AssignmentAssignDialog()).let {
                                    if (it.isAdded.not()) {
                                        it.arguments = args
                                        it.show(
                                            childFragmentManager,
                                            "assignment_assign_dialog"
                                        )
                                    }
                                }
                            } else {
                                FirebaseCrashlytics.getInstance()
                                    .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
                            }
                        }
                        ON_HOLD -> {
                            val childFragmentManager = childFragmentManager
                            if (isStateSaved.not()) {
                                childFragmentManager.showYesNoDialog(
                                    "assignment_is_on_hold_dialog",
                                    R.string.warning,
                                    R.string.Assignment_is_currently_on_hold_to_change_the_state_you_have_to_release_it_first__Do_you_want_to_do_this_now,
                                    Bundle().apply {
                                        putString(
                                            "assignment_document_reference_id",
                                            assignmentDocumentReferenceId
                                        )
                                    })
                            } else {
                                FirebaseCrashlytics.getInstance()
                                    .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
                            }
                        }
                        else -> {
                            // Any other action state leaves the tap without effect.
                            Unit
                        }
                    }
                } else {
                    // The snackbar is kept so the next tap can dismiss it before acting. Without a
                    // list layout, nothing is shown.
                    view?.findViewById<ViewGroup>(R.id.flexListCoordinatorLayout)?.let { viewGroup ->
                        snackBar =
                            Snackbar.make(
                                viewGroup,
                                R.string.assignment_not_yet_synced,
                                Snackbar.LENGTH_LONG
                            )
                        snackBar?.show()
                    }
                }
            }
        }
    }

    /**
     * Carries the document reference id and the picked users from the picker callback to the
     * subscription made in usersSubscribe. It keeps the latest value for new subscribers.
     */
    private val selectUsersRelay =
        BehaviorRelay.create<Pair<String, List<SelectedStateHandler.SavedState>>>()

    /**
     * Turns each saved selection into its id and passes the ids to the presenter. The list is
     * created with the number of picked users as its capacity. An empty selection produces an
     * empty list.
     */
    private fun usersSubscribe() {
        selectUsersDisposable = selectUsersRelay.subscribe { (documentReferenceId, updatedUsers) ->
            assignmentsPresenter.addAssignees(
                documentReferenceId,
                ArrayList<Long>(updatedUsers.size).apply {
                    updatedUsers.forEach {
                        add(it.id)
                    }
                }
            )
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed, as AndroidX requires before the fragment is created. A null result or a missing
     * document reference id is ignored. A null user list is sent as empty.
     */
    private val selectUsers: ActivityResultLauncher<AssignmentUsersActivity.IntentParams> =
        registerForActivityResult(AssignmentUsersActivity.ResultContract()) {
            it?.run {
                documentReferenceId?.let {
                    selectUsersRelay.accept(
                        Pair(
                            first = it,
                            second = selectedUsers ?: emptyList()
                        )
                    )
                }
            }
        }

    /**
     * Runs an action chosen by the caller, not one derived from the assignment. No sync check is
     * made here, and action states other than the three listed do nothing.
     */
    override fun openAction(
        assignmentDocumentReferenceId: String,
        action: Assignment.AssignmentItemActionState
    ) {
        assignmentsPresenter.getAssignmentAndSpace(assignmentDocumentReferenceId) { assignment, _ ->
            when (action) {
                DIRECTLY_TO_REASSIGN -> {
                    selectUsers.launch(
                        AssignmentUsersActivity.IntentParams(
                            assignmentDocumentReferenceId,
                            assignment.assignmentType
                        )
                    )
                }
                SELF_ASSIGN -> {
                    val childFragmentManager = childFragmentManager
                    if (isStateSaved.not()) {
                        childFragmentManager.showYesNoDialog(
                            "confirm_self_assign_dialog",
                            R.string.self_assign,
                            R.string.question_self_assign_assignment,
                            Bundle().apply {
                                putString(
                                    "assignment_document_reference_id",
                                    assignmentDocumentReferenceId
                                )
                            }
                        )
                    } else {
                        FirebaseCrashlytics.getInstance()
                            .recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
                    }
                }
                // Adds the current user right away, with no dialog.
                SELF_ASSIGN_NO_CONFIRMATION -> {
                    assignment.addAssignee(sharedPreferences.getUserId())
                }
                else -> Unit
            }
        }
    }
}
