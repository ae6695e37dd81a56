/*
 * Presents a list of assignments to a view and turns user actions into writes through a Firestore
 * service. observeAssignments first forwards change batches from the transformer into a local
 * replay relay. It then takes one snapshot of the transformer's data, shows it, and only after
 * that lets the view receive the relay, so batches that arrive before the list is shown are
 * replayed afterwards rather than lost. State changes can be stopped by a dialog, depending on
 * user settings, before any write happens. Sort and group choices live in the companion object,
 * shared by all instances, and getSortComparator builds an ordering from the current choice.
 */
package si.peldero.facility.tasks

import android.content.SharedPreferences

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.jakewharton.rxrelay2.ReplayRelay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Space
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.tasks.list.AssignmentDataItem
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class AssignmentsPresenter(
    internal val assignmentTransformer: AssignmentTransformer,
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) : BasePresenter<AssignmentContract.View>(facilityApi, sharedPreferences) {

    /**
     * Being a ReplayRelay, it gives each new subscriber every batch received so far, which is what
     * lets subscribeToChanges start late without missing earlier batches.
     */
    private val batchChangesRelay = ReplayRelay.create<List<AssignmentContract.AssignmentDataChange>>()

    fun getAssignmentAndSpace(
        assignmentDocumentReferenceId: String,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
        onComplete: suspend (assignment: Assignment, space: Space?) -> Unit
    ) {
        // The dispatcher is passed to the transformer unchanged and defaults to Main when the
        // caller gives none.
        assignmentTransformer.getAssignmentAndSpace(assignmentDocumentReferenceId, onCompleteDispatcher, onComplete)
    }

    private fun observeChanges() {
        // An error from the transformer's relay goes to the view and, as in RxJava generally, ends
        // this forwarding subscription.
        subscriptions.add(
            assignmentTransformer.batchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    batchChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        )
    }

    /**
     * observeChanges runs first so that batches start being buffered before the snapshot is taken.
     */
    fun observeAssignments() {
        observeChanges()
        subscriptions.add(
            assignmentTransformer.dataRelay.take(1)
                .subscribeOn(Schedulers.computation())
                .map {
                    val assignments = mutableListOf<Assignment>()
                    val assignmentDataItems = mutableListOf<AssignmentDataItem>()

                    // Splits each map value pair into two parallel lists in the same order, so
                    // index i in both lists refers to the same entry; for example, a map of 3
                    // entries gives two lists of size 3, and an empty map shows two empty lists.
                    it.values.forEach {
                        assignments.add(it.first)
                        assignmentDataItems.add(it.second)
                    }

                    Pair(assignments, assignmentDataItems)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (assignments, assignmentDataItems) ->
                    mvpView?.showAssignments(assignments, assignmentDataItems)
                    // Subscribing only after showAssignments means the view applies batches to a
                    // list it already holds.
                    subscribeToChanges()
                }, {
                    mvpView?.showError(it)
                })
        )
    }

    private fun subscribeToChanges() {
        subscriptions.add(
            batchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mvpView?.batchAssignmentChange(it)
                }, {
                    mvpView?.showError(it)
                })
        )
    }

    fun changeStateOfAssignment(
        assignmentDocumentReferenceId: String,
        assignmentState: Assignment.State
    ) {
        // The space argument is ignored, and the analytics event is logged before any dialog
        // decision.
        getAssignmentAndSpace(assignmentDocumentReferenceId) { assignment, _ ->
            mvpView?.logAnalyticsEvent(assignment, assignmentState)
            // Marking DONE is blocked with a dialog, and nothing is written, when the
            // auto-complete setting is on and the sub-assignments are not all completed.
            if (UserSettings.isAutoCompleteParentAssignmentEnabled() &&
                assignmentState == Assignment.State.DONE &&
                !assignment.subAssignmentsCompleted
            ) {
                mvpView?.showSubAssignmentsNotCompletedDialog()
            } else {
                // The cleanup dialog appears only for Repair assignments with the setting on, a
                // state of DONE or FIXED, and a non-null space id; it gets the id and state so the
                // view can later call the three-argument overload itself.
                if (assignment.assignmentType == AssignmentType.Repair &&
                    UserSettings.isCleanupAfterAssignmentRepairEnabled() &&
                    (assignmentState == Assignment.State.DONE || assignmentState == Assignment.State.FIXED) &&
                    assignment.id_space != null
                ) {
                    mvpView?.showSpaceDirtyDialog(assignmentDocumentReferenceId, assignmentState)
                } else {
                    // In every other case the state is written directly, with no notification.
                    changeStateOfAssignment(assignmentDocumentReferenceId, assignmentState, false)
                }
            }
        }
    }

    fun changeStateOfAssignment(
        assignmentDocumentReferenceId: String,
        assignmentState: Assignment.State,
        sendNotification: Boolean
    ) {
        // The acting user id is read from preferences on each call, and sendNotification is passed
        // through as given.
        firestoreService.changeAssignmentStateTo(
            assignmentState,
            assignmentDocumentReferenceId,
            sharedPreferences.getUserId(),
            sendNotification
        )
    }

    fun addAssignees(assignmentDocumentReferenceId: String, assignees: List<Long>) {
        firestoreService.changeAssignees(
            assignees,
            assignmentDocumentReferenceId,
            sharedPreferences.getUserId()
        )
    }

    /**
     * The userId given here is used, not the one stored in preferences.
     */
    fun releaseOnHold(assignmentDocumentReferenceId: String, userId: Long) {
        getAssignmentAndSpace(assignmentDocumentReferenceId) { assignment, _ ->
            assignment.setOnHold(false, userId)
        }
    }

    fun updateAssignmentEventsAsSeen(assignmentId: Long) {
        // Any exception thrown by the call is caught and recorded as non-fatal, so it never
        // reaches the caller.
        try {
            firestoreService.updateAssignmentEventsAsSeen(
                assignmentId,
                sharedPreferences.getUserId()
            )
        } catch (e: Exception) {
            mvpView?.recordNonFatalException(e)
        }
    }

    fun hasSubAssignments(): Boolean {
        return assignmentTransformer.hasSubAssignments()
    }

    /**
     * Each ascending and descending pair shares one analyticsValue, and only asc tells them apart;
     * for example, CreatedAsc and CreatedDesc both report "created".
     */
    enum class SortOrder(
        val analyticsValue: String,
        @StringRes val titleResId: Int,
        val asc: Boolean
    ) {
        CreatedAsc(
            "created",
            R.string.assignment_sort_by_created_asc_short,
            true
        ),
        CreatedDesc(
            "created",
            R.string.assignment_sort_by_created_desc_short,
            false
        ),
        PriorityAsc(
            "priority",
            R.string.assignment_sort_by_priority_asc_short,
            true
        ),
        PriorityDesc(
            "priority",
            R.string.assignment_sort_by_priority_desc_short,
            false
        ),
        TitleAsc(
            "title",
            R.string.assignment_sort_by_title_asc_short,
            true
        ),
        TitleDesc(
            "title",
            R.string.assignment_sort_by_title_desc_short,
            false
        ),
        DueDateAsc(
            "due_date",
            R.string.assignment_sort_by_due_date_asc_short,
            true
        ),
        DueDateDesc(
            "due_date",
            R.string.assignment_sort_by_due_date_desc_short,
            false
        )
    }

    /**
     * Each grouping carries the string reported to analytics, a title and an icon for display.
     */
    enum class GroupBy(
        val analyticsValue: String,
        @StringRes val titleResId: Int,
        @DrawableRes val iconResId: Int
    ) {
        Default(
            "default",
            R.string.fc_default,
            R.drawable.ic_default
        ),
        Priority(
            "priority",
            R.string.per_priority,
            R.drawable.ic_priority
        ),
        Date(
            "date",
            R.string.created_date,
            R.drawable.ic_date
        ),
        DueDate(
            "due_date",
            R.string.due_date,
            R.drawable.ic_due_date
        ),
        FutureDate(
            "future_date",
            R.string.future_date,
            R.drawable.ic_future_date
        ),
        Code(
            "code",
            R.string.assignment_code,
            R.drawable.ic_code
        ),
        Assignee(
            "assignee",
            R.string.assignee,
            R.drawable.ic_person
        ),
        State(
            "state",
            R.string.state,
            R.drawable.ic_question_mark_circle
        )
    }

    /**
     * These vars are held once for the whole process, so a change made through one presenter is
     * seen by every instance.
     */
    companion object {
        val SORT_ORDER_DEFAULT = SortOrder.CreatedDesc
        val GROUP_BY_DEFAULT = GroupBy.Default
        var sortOrder: SortOrder = SORT_ORDER_DEFAULT
        var groupBy = GROUP_BY_DEFAULT
        var showOnlyParent = true

        // Ties are broken by assignment id in the same direction as the main key.
        fun getSortComparator(): Comparator<AssignmentDataItem> {
            // sortOrder is read when this is called, so a comparator obtained earlier keeps its
            // old order after sortOrder changes.
            return when (sortOrder) {
                SortOrder.CreatedAsc -> {
                    compareBy<AssignmentDataItem> { it.created }
                        .thenBy { it.assignmentId }
                }
                SortOrder.CreatedDesc -> {
                    // For example, two items with equal created values and ids 5 and 9 come out as
                    // 9 then 5.
                    compareByDescending<AssignmentDataItem> { it.created }
                        .thenByDescending { it.assignmentId }
                }
                SortOrder.PriorityAsc -> {
                    compareBy<AssignmentDataItem> { it.priority }
                        .thenBy { it.assignmentId }
                }
                SortOrder.PriorityDesc -> {
                    compareByDescending<AssignmentDataItem> { it.priority }
                        .thenByDescending { it.assignmentId }
                }
                SortOrder.TitleAsc -> {
                    // The title orderings sort by spaceText.
                    compareBy<AssignmentDataItem> { it.spaceText }
                        .thenBy { it.assignmentId }
                }
                SortOrder.TitleDesc -> {
                    compareByDescending<AssignmentDataItem> { it.spaceText }
                        .thenByDescending { it.assignmentId }
                }
                SortOrder.DueDateAsc -> {
                    // The due-date orderings sort by dueTime.
                    compareBy<AssignmentDataItem> { it.dueTime }
                        .thenBy { it.assignmentId }
                }
                SortOrder.DueDateDesc -> {
                    compareByDescending<AssignmentDataItem> { it.dueTime }
                        .thenByDescending { it.assignmentId }
                }
            }
        }
    }
}
