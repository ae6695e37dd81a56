/*
 * Shows one assignment and keeps it current. getAssignmentDetails zips nine Firestore streams into
 * one snapshot and uses it to fill the presenter's shared state: the assignment copy, its
 * sub-assignments, codes, users, checked-in reservations, spaces, consumptions and events. It then
 * passes that state to the view. After the first snapshot that finds the assignment, it starts the
 * live listeners once: loadSpace, plus relays for assignment, consumption, add-on item and event
 * changes, each handled by a consumer object given this presenter. Actions such as on-hold,
 * delete, state changes and comments find their target through getAssignment and act with userId,
 * so getAssignmentDetails must run first. Every subscription goes into subscriptions from
 * BasePresenter.
 */
package si.peldero.network

import android.content.SharedPreferences
import android.net.Uri

import com.google.firebase.Timestamp

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function9
import io.reactivex.schedulers.Schedulers

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCodeCategories
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentComment
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.Event
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Space
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.DataChanges
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.UserSettings
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import si.peldero.network.upload.FileRequestData
import si.peldero.network.upload.UploadManager

class AssignmentDetailsPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    private val uploadManager: UploadManager,
    sharedPreferences: SharedPreferences) : BasePresenter<AssignmentDetailsContract.View>(facilityApi, sharedPreferences) {

    internal  val observableDispatcher =  newSingleThreadDispatcher()
    /**
     * Being single-threaded, this dispatcher runs the blocks that updateAssignmentEventsAsSeen
     * launches one at a time, in launch order, so two mark-as-seen passes do not overlap.
     */
    internal val eventsObservableDispatcher = newSingleThreadDispatcher()

    /**
     * These lateinit lists are assigned only inside the zip function of getAssignmentDetails;
     * reading one earlier, for example subAssignments through getAssignment, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var categories: List<AssignmentCodeCategories>
    lateinit var assignmentCodes : List<AssignmentCodes>
    lateinit var users : List<FlexUser>
    lateinit var assignmentList : MutableList<Assignment>
    lateinit var subAssignments: MutableList<Assignment>
    /**
     * Holds the copyDataModel() result of the matched assignment, replaced on every zip snapshot;
     * it stays null while no snapshot has matched.
     */
    var assignment: Assignment? = null

    var consumption: AssignmentConsumption? = null

    /**
     * Stays -1 until getAssignmentDetails reads it from preferences; every action below passes it
     * to the model or service.
     */
    var userId: Long = -1
        private set

    /**
     * Keyed by event id and rebuilt from each snapshot; updateAssignmentEventsAsSeen filters it.
     */
    internal var eventsMapping = mutableMapOf<Long, Event>()

    /**
     * Contains reservations that are checked in for this Assignment
     */
    private var reservationMap = mutableMapOf<String, Reservation>()

    var space: Space? = null

    /**
     * Keyed by space id; the zip snapshot clears and refills it, while loadSpace only merges new
     * entries in.
     */
    val spaceMap = mutableMapOf<Long, Space>()

    /**
     * Keyed by the consumption's document reference id, with copyDataModel() copies as values.
     */
    internal var assignmentConsumptionMapping = mutableMapOf<String, AssignmentConsumption>()
    internal var consumptionAddonAddonItems = mutableListOf<ConsumptionAddonItem>()

    /**
     * The main assignment is checked first, then the sub-assignments; for example, with main "a"
     * and sub "b", asking for "b" searches subAssignments. The result is null when neither
     * matches.
     */
    fun getAssignment(documentReferenceId: String) : Assignment? {
        val assignment = if (this.assignment?.documentReferenceId == documentReferenceId)
            this.assignment
        else
            subAssignments.firstOrNull { it.documentReferenceId == documentReferenceId}

        return assignment
    }

    fun releaseAssignees(documentReferenceId: String) {
        val assignment = getAssignment(documentReferenceId)

        assignment?.clearAssignees(userId)
    }

    /**
     * exitAssignment is called even when no assignment matched and nothing was deleted.
     */
    fun delete(documentReferenceId: String) {
        val assignment = getAssignment(documentReferenceId)

        assignment?.delete(userId)

        mvpView?.exitAssignment()
    }

    fun setOnHold(documentReferenceId: String, reason: String?) {
       val assignment = getAssignment(documentReferenceId)

        assignment?.setOnHold(true, userId, reason)
    }

    fun releaseOnHold(documentReferenceId: String) {
        val assignment = getAssignment(documentReferenceId)

        assignment?.setOnHold(false, userId)
    }

    /**
     * Subscribes to the combined data for one assignment, matched by documentReferenceId or
     * assignmentId. It shows each snapshot on the main thread and starts the live listeners after
     * the first match.
     */
    fun getAssignmentDetails(documentReferenceId: String?, assignmentId: Long?) {
        val prefs = sharedPreferences

        prefs.getSelectedFacilityId()

        userId = prefs.getUserId()

        // Both locals are captured by the zip function and the subscriber. They therefore last
        // across every emission of this one subscription, which is what keeps the listener start
        // to a single time.
        var assignmentConsumptionModel: AssignmentConsumption.Model? = null
        var liveListenersStarted = false

        // zip waits for one item from every one of the nine sources and pairs them by position, so
        // a new snapshot appears only after all nine have emitted again.
        val disposable = Observable.zip(
            firestoreService.assignmentCategoriesObservable,
            firestoreService.assignmentCategoriesCodes,
            firestoreService.assignmentsObservable,
            firestoreService.spacesListBehaviourRelay,
            firestoreService.reservationsObservable,
            firestoreService.usersObservable,
            firestoreService.assignmentConsumptionsListBehaviourRelay,
            firestoreService.consumptionAddonItemsObservable,
            firestoreService.eventsListBehaviourRelay,
            Function9
            { mCategories: List<AssignmentCodeCategories>,
                                                            codes: List<AssignmentCodes>,
                                                            assignments: List<Assignment>,
                                                            spaces: List<Space>,
                                                            reservations: List<Reservation>,
                                                            flexUsers: List<FlexUser>,
                                                            assignmentConsumptions: List<AssignmentConsumption>,
                                                            consumptionAddonItems: List<ConsumptionAddonItem>,
                                                            events: List<Event> ->

                val assignment = assignments.firstOrNull { it.documentReferenceId == documentReferenceId ||
                        (assignmentId != null && it.id == assignmentId)  }

                // The assignment above is the first element matching the document reference id or,
                // when assignmentId is given, the numeric id.
                assignmentList = assignments.toMutableList()
                subAssignments = assignments.filter { it.id_parent == assignment?.id }.toMutableList()
                categories = mCategories
                assignmentCodes = codes
                users = flexUsers

                // Cleared so that reservations from an earlier snapshot do not remain. Only
                // checked-in reservations of the assignment's space go back in; for example, with
                // space 12, a checked-in reservation in space 12 is kept and one in space 13 is
                // dropped.
                reservationMap.clear()

                val spaceId = assignment?.id_space

                if (spaceId != null) {
                    reservationMap.putAll(reservations.mapNotNull {
                        if (it.id_space == spaceId.toLong()
                            && ReservationStatus.CHECKED_IN.id == it.status) {
                            Pair(it.documentReferenceId, it)
                        } else {
                            null
                        }
                    })
                }

                // associateBy keeps the last event when two share an id.
                eventsMapping = events.associateBy { it.id }.toMutableMap()

                consumptionAddonAddonItems = consumptionAddonItems.toMutableList()
                this@AssignmentDetailsPresenter.assignmentConsumptionMapping = assignmentConsumptions
                    .associate { it.documentReference.id to it.copyDataModel() }
                    .toMutableMap()

                // Picks the first consumption whose assignmentIds contains the matched
                // assignment's id; the field below stores that element itself, not a copy.
                val consumption = assignmentConsumptions
                    .firstOrNull { it.assignmentIds.any { it == assignment?.id } }

                this@AssignmentDetailsPresenter.consumption = consumption

                if (consumption != null) {
                    // The view model is built with the language id from preferences. When no
                    // consumption matches, this line is skipped and the local keeps whatever value
                    // it already had.
                    assignmentConsumptionModel = AssignmentConsumption.Model.newItem(consumption, consumptionAddonItems, sharedPreferences.getLanguageId())
                }

                this@AssignmentDetailsPresenter.assignment = assignment?.copyDataModel()

                spaceMap.clear()
                spaceMap.putAll(spaces.associateBy { it.id })

                // The lookup uses id_space converted to Long and gives null when the assignment
                // has no space or the space is not in the map.
                space = spaceMap[this@AssignmentDetailsPresenter.assignment?.id_space?.toLong()]

                // The snapshot's result is a pair of space id and consumption id; the subscriber
                // uses only the space id, to start loadSpace.
                return@Function9 Pair(space?.id, this@AssignmentDetailsPresenter.consumption?.id)
            }

        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // The property is copied into a local val so the null check smart-casts.
                val assignment = assignment

                if (assignment != null) {
                    mvpView?.showData(assignment, space, assignmentCodes, users, reservationMap, categories, subAssignments, assignmentConsumptionModel)
                    // Every snapshot that finds the assignment marks its events as seen, not just
                    // the first.
                    updateAssignmentEventsAsSeen(assignment.id)
                    // The listeners start once per getAssignmentDetails call; loadSpace starts
                    // only if the first matching snapshot found a space.
                    if (!liveListenersStarted) {
                        liveListenersStarted = true
                        if (it.first != null) {
                            loadSpace(it.first!!)
                        }
                        subscribeToAssignmentChanges(assignment.id)

                        subscribeToAssignmentConsumptionChanges()
                    }
                } else {
                    // This is reported on every snapshot where nothing matched, including ones
                    // after an earlier match.
                    mvpView?.assignmentNotFound()
                }

            }, Consumer {
                mvpView?.showError(it)
            })

        subscriptions.add(disposable)
    }

    private fun subscribeToAssignmentChanges(assignmentId: Long) {
        // AssignmentChangeConsumer receives this presenter and the assignment id, so it can
        // compare incoming changes with the stored state.
        val disposable = firestoreService.assignmentChangedBehaviourRelay
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(AssignmentChangeConsumer(this, assignmentId),
                Consumer<Throwable> { mvpView?.showError(it) } )

        subscriptions.add(disposable)
    }

    private fun subscribeToAssignmentConsumptionChanges() {
        val disposable = firestoreService.assignmentConsumptionChangedBehaviorRelay
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(AssignmentConsumptionChangeConsumer(this))

        subscriptions.add(disposable)

        val consumptionAddonItemsDisposable = firestoreService.consumptionAddonItemChangedBehaviorRelay
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(AddonItemsSubscriptionConsumer(this),
                Consumer<Throwable> { mvpView?.showError(it) } )

        subscriptions.add(consumptionAddonItemsDisposable)

        // The event relay is subscribed on the computation scheduler, unlike the io scheduler used
        // for the other relays.
        val subscriptionDisposable = firestoreService.eventChangedBehaviourRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(EventSubscriptionConsumer(this),
                Consumer<Throwable> { mvpView?.showError(it) } )

        subscriptions.add(subscriptionDisposable)
    }

    /**
     * Comments go only to the main assignment, never to a sub-assignment, and nothing happens
     * while assignment is null.
     */
    fun addComment(comment: String) {
        val assignment = assignment

        if (assignment != null) {
            val timestamp = Timestamp.now()

            // The id is the negated creation time in milliseconds; for example, 1,700,000,000,000
            // ms gives -1,700,000,000,000. seenBy starts with only the author.
            val assignmentComment = AssignmentComment(id = - timestamp.toDate().time,
            assignmentId =  assignment.id,
            userId = userId,
            created = timestamp,
            comment = comment,
            seenBy = mutableMapOf(userId.toString() to timestamp))

            assignment.addComment(assignmentComment)
        }
    }

    internal fun loadSpace(spaceId: Long) {

        // combineLatest emits once both sources have emitted, then again whenever either one does,
        // pairing the new item with the other's latest one.
        val spaceAndReservations = Observable.combineLatest(
            firestoreService.spacesListBehaviourRelay,
            firestoreService.reservationsObservable,
            SpaceAndReservationsCombiner(spaceId))

        val disposable = spaceAndReservations.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { objects: Pair<List<Space>, List<Reservation>> ->

                val dataChanges = DataChanges()
                val selectedSpace = objects.first.firstOrNull { it.id == spaceId }
                // The new space is compared with the current one; when the space is missing,
                // spaceChanges is null and no space flags are set.
                val spaceChanges = selectedSpace?.dataChanges(space)

                // For example, a changed title sets both CHANGE_SPACE and CHANGE_SPACE_TITLE.
                if (spaceChanges != null && spaceChanges.hasChange()) {
                    dataChanges.withChange(Assignment.CHANGE_SPACE)

                    if (spaceChanges.hasChange(Space.CHANGE_TITLE)) {
                        dataChanges.withChange(Assignment.CHANGE_SPACE_TITLE)
                    }

                    if (spaceChanges.hasChange(Space.CHANGE_CLEANUP_WORKDAY_ASSIGNEE)) {
                        dataChanges.withChange(Assignment.CHANGE_SPACE_ASSIGNEE)
                    }
                }

                var reservationsChanged = false

                // The loop stops at the first changed reservation. A reservation not yet in
                // reservationMap is compared against null.
                for (reservation in objects.second) {
                    val reservationChanges = reservation.dataChanges(reservationMap[reservation.documentReferenceId])

                    if (reservationChanges.hasChange()) {
                        reservationsChanged = true
                        break
                    }
                }

                if (reservationsChanged) {
                    dataChanges.withChange(Assignment.CHANGE_RESERVATIONS)
                }

                // Entries are merged in, so spaces absent from this list keep their earlier
                // entries.
                spaceMap.putAll(objects.first.associateBy { it.id })

                space = selectedSpace

                // All reservations the combiner returned are put in here, with no checked-in
                // filter, and stale keys are not removed.
                reservationMap.putAll(objects.second.associateBy { it.documentReferenceId })
                mvpView?.showSpaceAndReservations(selectedSpace, objects.second, dataChanges)
            }

        subscriptions.add(disposable)
    }

    /**
     * One dialog may come before the state change. With auto-complete of parents enabled, DONE on
     * an assignment whose sub-assignments are not completed shows the sub-assignment dialog. A
     * repair with cleanup enabled, moving to DONE or FIXED and having a space, shows the
     * dirty-space dialog. Every other case changes the state directly with updateSpace false.
     */
    fun changeStateOfAssignment(documentReferenceId: String, assignmentState: Assignment.State) {

        val assignment = getAssignment(documentReferenceId)
        if (assignment != null) {

            mvpView?.logAnalyticsEvent(assignment, assignmentState)

            val settings = UserSettings

            if (settings.isAutoCompleteParentAssignmentEnabled()
                && assignmentState == Assignment.State.DONE
                && !assignment.subAssignmentsCompleted) {

                mvpView?.showSubAssignmentsNotCompletedDialog()

            } else if (assignment.assignmentType == AssignmentType.Repair &&
                settings.isCleanupAfterAssignmentRepairEnabled() &&
                (assignmentState == Assignment.State.DONE || assignmentState == Assignment.State.FIXED) &&
                assignment.id_space != null
            ) {
                mvpView?.showSpaceDirtyDialog(documentReferenceId, assignmentState)
            } else {
                changeStateOfAssignment(documentReferenceId, assignmentState, false)
            }
        }
    }

    /**
     * Sends the change straight to Firestore with no dialog checks; the dialog callbacks are
     * expected to call this overload with their own updateSpace.
     */
    fun changeStateOfAssignment(documentReferenceId: String, assignmentState: Assignment.State, updateSpace: Boolean) {
        firestoreService.changeAssignmentStateTo(assignmentState, documentReferenceId, userId, updateSpace)
    }

    fun addAssignees(documentReferenceId: String, assignees: List<Long>) {
        firestoreService.changeAssignees(assignees, documentReferenceId, userId)
    }

    fun updateAssignmentEventsAsSeen(assignmentId: Long) {
        launchOn(eventsObservableDispatcher) {
            try {
                // An event is selected only if it has an assignmentId equal to the given one,
                // names the user as a recipient and is unread by the user; a null assignmentId
                // counts as no match.
                val unreadMus = eventsMapping.filter {
                    it.value.assignmentId?.let {
                            eventAssignmentId -> eventAssignmentId == assignmentId

                    } ?: false
                        && it.value.isUserRecipient(userId) && !it.value.isRead(userId) }

                // One timestamp is shared by the local updates and the server update, so both
                // record the same seen time.
                val seenTime = Timestamp.now()

                for (event in unreadMus) {
                    event.value.updateSeenLocal(userId, seenTime)
                }

                // Update MUs both here and server
                firestoreService.updateEventsAsSeen(unreadMus.map { it.key }, seenTime)
            } catch (ex: Exception) {
                // Any exception is reported as non-fatal and swallowed, so a failed pass leaves
                // local and server state as far as it got.
                mvpView?.recordNonFatalException(ex)
            }
        }
    }

    fun subscribeToChanges(fileUri: Uri, block: (FileRequestData) -> Unit): Disposable {
        return uploadManager.subscribeToChanges(fileUri, block)
    }

    fun getFileRequestData(documentRefId: String): List<FileRequestData> {
        return uploadManager.getFileRequestData(documentRefId)
    }

    /**
     * After removal, the view is told to redraw the main assignment with only CHANGE_USER_FILES
     * set.
     */
    fun removeRequestData(fileRequestData: FileRequestData) {
        uploadManager.removeRequestData(fileRequestData)

        val assignment = assignment

        if (assignment != null) {
            var dataChanges = DataChanges()
            dataChanges.withChange(Assignment.CHANGE_USER_FILES)
            mvpView?.updateAssignment(assignment, subAssignments, assignmentCodes, dataChanges)
        }
    }

    fun removeUploadedFiles(userFiles: MutableList<UserFile>): List<UserFile> {
        return uploadManager.removeUploadedFiles(userFiles)
    }

    /**
     * The retry is tagged USER_RETRY so UploadManager can tell it apart from other attempts.
     */
    fun retryFileUpload(fileRequestData: FileRequestData) {
        uploadManager.upload(fileRequestData, FileRequestData.Attempt.Type.USER_RETRY)
    }

}
