/*
 * Keeps an in-memory, ordered map of assignments, each paired with its display item, and
 * republishes its contents and counts to UI observers through relays. init must run first, because
 * it creates the lateinit relays, and it calls invalidate so that timers, subscriptions and maps
 * from an earlier session are dropped. loadAssignments forwards the service's change streams into
 * local replay relays, then zips the first value of five service streams through
 * LoadAssignmentsSubscription. Only after that load does it attach the change consumers, so
 * changes buffered since startDate are applied to maps that are already filled. Delayed UI
 * refreshes run on a main-thread Handler: one repeating due-time check, plus one timer per
 * distinct show_in_future timestamp kept in handlerFutureDisposableList.
 */
package si.peldero.facility.tasks

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import com.google.firebase.Timestamp
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.ReplayRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Settings
import si.peldero.common.models.Space
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.facility.tasks.list.AssignmentDataItem
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObject
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityFirestoreService
import timber.log.Timber

/**
 * context is the fallback used to build items whenever init has not supplied a localeContext or
 * invalidate has cleared it.
 */
class AssignmentTransformer constructor(private val context: Context,
                                        internal val sharedPreferences: SharedPreferences) {

    val LOGS_DATA_TAG = "flexkeeping log ASSIGNMENT TRANFORMATOR DATA LOGS,"
    /**
     * Single-thread dispatcher for bulk work on assignmentMap: rebuilding items, rescheduling
     * future timers and getAssignmentAndSpace lookups. invalidate cancels it.
     */
    internal val observableDispatcher = newSingleThreadDispatcher()

    private val subscriptions = CompositeDisposable()
    /**
     * Set when loadAssignments starts. handleFutureAssignmentUpdateUI schedules timers only for
     * show_in_future dates after it, and uses the current time while it is still null.
     */
    private var startDate: Date? = null

    /**
     * A BehaviorRelay, so a subscriber that joins late still receives the latest full snapshot.
     * notifyDeveloperOptionsChanged publishes a toMap() copy rather than the live map.
     */
    internal lateinit var dataRelay: BehaviorRelay<Map<String, Pair<Assignment, AssignmentDataItem>>>
    /**
     * A PublishRelay, so only subscribers attached at the moment of a batch receive it. Missed
     * batches are not replayed.
     */
    internal lateinit var batchChangesRelay: PublishRelay<MutableList<AssignmentContract.AssignmentDataChange>>
    private lateinit var bottomNotificationRelay: BehaviorRelay<BottomNotificationData>
    private lateinit var errorRelay: BehaviorRelay<Throwable>
    private lateinit var hasSubAssignmentRelay: PublishRelay<Boolean>
    /**
     * ReplayRelay buffers every forwarded change. Consumers attached after the initial load
     * therefore still see changes that arrived while the load was running.
     */
    private lateinit var assignmentBatchChangesRelay: ReplayRelay<List<ChangedObjectReference<Assignment>>>
    private lateinit var assignmentConsumptionChangesRelay: ReplayRelay<ChangedObject<AssignmentConsumption>>
    private lateinit var spaceChangesRelay: ReplayRelay<ChangedObject<Space>>
    /**
     * Keyed by the assignment's string id. linkedMapOf keeps insertion order, and each value pairs
     * the model with the item built from it.
     */
    internal var assignmentMap: MutableMap<String, Pair<Assignment, AssignmentDataItem>> = linkedMapOf()
    internal var userMap: Map<Long, FlexUser> = emptyMap()
    internal var assignmentCodesMap: Map<Long, AssignmentCodes> = emptyMap()
    /**
     * Keyed by space id. generateDataItem and updateDataItem look spaces up here with
     * assignment.id_space.
     */
    internal var spacesMapping: MutableMap<Long, Space> = linkedMapOf()
    internal var assignmentConsumptionMapping: MutableMap<Long, AssignmentConsumption> = linkedMapOf()

    /**
     * Last value published on hasSubAssignmentRelay. checkHasSubAssignments compares against it so
     * that only actual changes are emitted.
     */
    private var hasSubAssignments: Boolean = false
    private var localeContext: Context? = null
    /**
     * Handler() binds to the Looper of the thread that constructs this class. Both the due timer
     * and the future timers post to it.
     */
    private val handler: HandlerDispatcher = Handler().asCoroutineDispatcher("assignments_presenter-handler")
    internal var handlerDueDisposable: DisposableHandle? = null
    /**
     * One timer per distinct show_in_future timestamp. Assignments that share a timestamp share
     * its entry.
     */
    internal val handlerFutureDisposableList: MutableMap<Timestamp, DisposableHandle> = linkedMapOf()

    /**
     * Safe to call before init, because it touches only the maps and disposables, never the
     * lateinit relays.
     */
    fun invalidate() {
        Timber.i("AssignmentTransformer: invalidate()")
        observableDispatcher.cancel()
        handlerDueDisposable?.dispose()
        // Timers are disposed before the map is cleared, because once their handles are gone they
        // can no longer be removed from the Handler.
        handlerFutureDisposableList.forEach { it.value.dispose() }
        handlerFutureDisposableList.clear()
        // CompositeDisposable.clear() disposes every subscription but leaves the composite usable
        // for the next loadAssignments.
        subscriptions.clear()
        assignmentMap.clear()
        spacesMapping.clear()
        assignmentConsumptionMapping.clear()

        userMap = emptyMap()
        assignmentCodesMap = emptyMap()
        localeContext = null
    }

    fun init(context: Context) {
        Timber.i("AssignmentTransformer: init()")
        // Resets state first, then replaces every relay. Subscribers on the old relays get nothing
        // further, so observers must resubscribe after init.
        invalidate()

        localeContext = context

        dataRelay = BehaviorRelay.create()
        batchChangesRelay = PublishRelay.create()

        bottomNotificationRelay = BehaviorRelay.create()
        errorRelay = BehaviorRelay.create()
        hasSubAssignmentRelay = PublishRelay.create()
        assignmentBatchChangesRelay = ReplayRelay.create()
        assignmentConsumptionChangesRelay = ReplayRelay.create()
        spaceChangesRelay = ReplayRelay.create()
        hasSubAssignments = false
    }

    /**
     * Looks up the assignment and its space, then calls [onComplete] on [onCompleteDispatcher]
     */
    fun getAssignmentAndSpace(assignmentDocumentReferenceId: String,
                              onCompleteDispatcher: CoroutineDispatcher,
                              onComplete: suspend (Assignment, Space?) -> Unit) {
        // Runs on observableDispatcher so the lookup reads assignmentMap from the same thread that
        // rebuilds it. The result reaches onComplete on onCompleteDispatcher.
        observableDispatcher.launchOn {
                AssignmentTransformerGetAssignmentAndSpace(this@AssignmentTransformer, assignmentDocumentReferenceId, onCompleteDispatcher, onComplete).run()
        }
    }

    /**
     * Only forwards service events into the local replay relays. Applying them happens later,
     * through the consumers attached once the initial load finishes.
     */
    private fun observeChanges(service: FacilityFirestoreService) {
        Timber.i("AssignmentTransformer: observeChanges()")
        // Assignment changes
        val disposable = service.assignmentBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { changes ->
                    assignmentBatchChangesRelay.accept(changes)
                }, Consumer { throwable ->
                    errorRelay.accept(throwable)
                })
        // Each forwarding subscription goes into subscriptions, so invalidate stops it. Stream
        // errors are routed to errorRelay instead of terminating silently.
        subscriptions.add(disposable)

        // Assignment consumption changes
        val consumptionDisposable = service.assignmentConsumptionChangedBehaviorRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { consumption ->
                    assignmentConsumptionChangesRelay.accept(consumption)
                }, Consumer { throwable ->
                    errorRelay.accept(throwable)
                })
        subscriptions.add(consumptionDisposable)

        // Space changes
        val spaceDisposable = service.spaceChangedBehaviourRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { space ->
                    spaceChangesRelay.accept(space)
                }, Consumer { throwable ->
                    errorRelay.accept(throwable)
                })
        subscriptions.add(spaceDisposable)
    }


    /**
     * Loads the initial data, then starts listening for changes and calls [onComplete]
     */
    fun loadAssignments(firestoreService: FacilityFirestoreService, onComplete: () -> Unit) {

        // store data changes start from this point
        startDate = Timestamp.now().toDate()

        // connect observables to receive changes
        observeChanges(firestoreService)

        Timber.i("AssignmentTransformer: loadAssignments()")

        val userId = sharedPreferences.getUserId()
        // zip emits once, after each of the five take(1) streams has produced its first value, and
        // then completes. An error from any of them goes to onError, and in that case no change
        // consumers or timers are started.
        val subscription = Observable.zip(firestoreService.assignmentCategoriesCodes.take(1),
                firestoreService.assignmentConsumptionsListBehaviourRelay.take(1),
                firestoreService.assignmentsObservable.take(1),
                firestoreService.usersObservable.take(1),
                firestoreService.spacesListBehaviourRelay.take(1),
                LoadAssignmentsSubscription(this, userId))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Consumers attach only here, after the maps are filled. The replay relays
                    // then deliver the changes that arrived since startDate, in order: spaces,
                    // then consumptions, then assignments.
                    subscribeToSpaceChanges()
                    subscribeToAssignmentConsumptionChanges()
                    subscribeToAssignmentChanges(userId)
                    // onComplete is called before the timers are scheduled, so callers see the
                    // loaded data without waiting for the first due check.
                    onComplete.invoke()

                    handleDueAssignmentUpdateUI()
                    handleFutureAssignmentUpdateUI(userId)

                }, Consumer {
                    onError(it)
                })
        subscriptions.add(subscription)
    }

    fun observeBottomNotifications(onChanged: (notificationData: BottomNotificationData) -> Unit) {
        // bottomNotificationRelay is a BehaviorRelay, so a new observer immediately receives the
        // last counts from calculateNotification.
        val disposable = bottomNotificationRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ObserveBottomNotificationsDisposable(onChanged),
                        Consumer<Throwable> { throwable -> onError(throwable) })
        subscriptions.add(disposable)
    }

    fun observeErrors(onError: (error: Throwable) -> Unit) {
        // Values and errors from errorRelay both reach the caller's onError through separate
        // wrappers.
        val disposable = errorRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ObserveErrorsDisposable(onError), ObserveErrorsAlternateDisposable(onError))
        subscriptions.add(disposable)
    }

    fun observeHasSubAssignment(onChanged: (hasSubAssignment: Boolean) -> Unit) {
        Timber.i("AssignmentTransformer: observeHasSubAssignment()")
        // A PublishRelay does not replay, so a caller that subscribes after a change should read
        // hasSubAssignments() for the current value.
        val disposable = hasSubAssignmentRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ObserveHasSubAssignmentDisposable(onChanged), Consumer<Throwable> {
                    throwable -> onError(throwable)
                })
        subscriptions.add(disposable)
    }

    fun hasSubAssignments(): Boolean = hasSubAssignments

    /**
     * Rebuilds every existing item in place on observableDispatcher. It then publishes one
     * ITEM_UPDATED change per key, followed by a new snapshot.
     */
    fun notifyDeveloperOptionsChanged() {
        observableDispatcher.launchOn {
            val changes = mutableListOf<AssignmentContract.AssignmentDataChange>()
            assignmentMap.forEach {
                val key = it.key
                val assignment = it.value.first
                val item = updateDataItem(it.value.second, assignment)
                // Replaces the value for a key that already exists, so the map's keys and their
                // order are unchanged while forEach walks it.
                assignmentMap[key] = Pair(assignment, item)
                changes.add(AssignmentContract.AssignmentDataChange(ChangeType.ITEM_UPDATED, key, assignment, item))
            }

            // The batch is sent before the snapshot, so batch listeners are handled ahead of
            // dataRelay subscribers.
            batchChangesRelay.accept(changes)
            dataRelay.accept(assignmentMap.toMap())
        }
    }

    /**
     * Space name falls back in order: the loaded space's lang_title, then Settings.spaces_lang for
     * the id, then custom_space. For example, a space missing from spacesMapping and from Settings
     * yields custom_space.
     */
    internal fun generateDataItem(assignment: Assignment): AssignmentDataItem {
        val languageKey = sharedPreferences.getLanguageId()
        val space = spacesMapping[assignment.id_space]
        val localizedContext = this.localeContext ?: this.context
        val spaceName = space?.lang_title?.get(languageKey)
                ?: Settings.spaces_lang?.get(assignment.id_space.toString())?.get(languageKey) ?: assignment.custom_space
        val assignmentCode = assignmentCodesMap[assignment.id_assignment_code]?.getTitle(languageKey)

        // Takes the first consumption whose assignmentIds contains this assignment. If several
        // match, iteration order of assignmentConsumptionMapping decides which one is used.
        val assignmentConsumption = assignmentConsumptionMapping.values
                .firstOrNull { it.assignmentIds.contains(assignment.id) }
        return AssignmentDataItem.newItem(localizedContext, sharedPreferences, assignment, spaceName,
                assignmentCode, space, assignmentConsumption, userMap, languageKey)
    }

    /**
     * Same lookups as generateDataItem, but the given item is mutated and the same instance is
     * returned, not a new one.
     */
    internal fun updateDataItem(item: AssignmentDataItem, assignment: Assignment): AssignmentDataItem {
        val languageKey = sharedPreferences.getLanguageId()
        val space = spacesMapping[assignment.id_space]
        val localizedContext = this.localeContext ?: this.context
        val spaceName = space?.lang_title?.get(languageKey)
                ?: Settings.spaces_lang?.get(assignment.id_space.toString())?.get(languageKey) ?: assignment.custom_space
        val assignmentCode = assignmentCodesMap[assignment.id_assignment_code]?.getTitle(languageKey)

        val assignmentConsumption = assignmentConsumptionMapping.values
                .firstOrNull { it.assignmentIds.contains(assignment.id) }

        item.updateItem(localizedContext, sharedPreferences, assignment, spaceName, assignmentCode,
                space, assignmentConsumption, userMap, languageKey)
        return item
    }

    /**
     * Returns null when updateDueTime reports no change, so callers can skip items whose due
     * display did not move.
     */
    internal fun updateDataItemDueTime(item: AssignmentDataItem,
                                       assignment: Assignment): AssignmentDataItem? {
        val ctx = localeContext ?: context
        if (!item.updateDueTime(ctx, assignment)) return null
        return item
    }

    /**
     * Observe assignment changes
     */
    private fun subscribeToAssignmentChanges(userId: Long) {
        Timber.i("AssignmentTransformer: subscribeToAssignmentChanges()")
        // AssignmentChangesConsumer receives userId because it is given access to the timer and
        // notification methods, which all need it.
        val assignmentChangesObservable = assignmentBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AssignmentChangesConsumer(this, userId), Consumer<Throwable> {
                    throwable -> onError(throwable)
                })
        subscriptions.add(assignmentChangesObservable)
    }

    /**
     * Observe space changes
     */
    private fun subscribeToSpaceChanges() {
        Timber.i("AssignmentTransformer: subscribeToSpaceChanges()")
        // SpaceChangeConsumer is given this instance and works on the shared maps on the main
        // thread.
        val subscriptionSpace = spaceChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SpaceChangeConsumer(this),
                        Consumer<Throwable> { throwable -> onError(throwable) })
        subscriptions.add(subscriptionSpace)
    }

    /**
     * Expects the assignment to have been removed from assignmentMap already. Otherwise it would
     * count itself, and the timer for its timestamp would never be cancelled.
     */
    internal fun removeFutureAssignmentUpdateUI(assignment: Assignment) {

        // get assignment "show in future" timestamp to recogize it compared to others,
        // if nothing else is related to this timestamp then cancel handler job
        val timestamp = assignment.show_in_future ?: return

        // Group keys are nullable timestamps. Assignments with no show_in_future end up under the
        // null key and are never looked up here.
        val map = assignmentMap.values.groupBy { it.first.show_in_future }
        val relatedAssignments = map[timestamp] ?: emptyList()
        if (relatedAssignments.isEmpty()) {
            handlerFutureDisposableList.remove(timestamp)?.dispose()
        }
    }

    /**
     * timestamp is the assignment's show_in_future before the update. It is compared with the new
     * value to decide whether the timers need to move.
     */
    internal fun updateFutureAssignmentUpdateUI(assignment: Assignment, timestamp: Timestamp?, userId: Long) {

        // get assignment "show in future" timestamp and compare to "before updated" timestamp
        // remove old (related to old timestamp) handler if nothing is related to it
        val newTimestampShowInFuture = assignment.show_in_future
        // if equal nothing to do here return
        if (timestamp == newTimestampShowInFuture) {
            return
        }
        // otherwise create map with all assignments grouped by their show in future date
        val map = assignmentMap.values.groupBy { it.first.show_in_future }
        // if timestamp not null cancel old one
        timestamp?.let {
            // The old timer is cancelled only when no assignment in the map still uses that
            // timestamp.
            val relatedAssignments = map[timestamp] ?: emptyList()
            if (relatedAssignments.isEmpty()) {
                handlerFutureDisposableList.remove(timestamp)?.dispose()
            }
        }
        // properly add new show in future
        newTimestampShowInFuture ?: return
        // A new timer is scheduled only when none exists for the new timestamp, so a second
        // assignment sharing it adds no timer.
        if (handlerFutureDisposableList[newTimestampShowInFuture] == null) {
            // A null countdown leaves the new timestamp without a timer.
            val countdown = assignment.showInFutureCountdownMillis() ?: return
            handleFutureAssignmentUpdateUI(newTimestampShowInFuture, countdown, userId)
        }
    }

    /**
     * Observe assignment consumption changes
     */
    private fun subscribeToAssignmentConsumptionChanges() {
        Timber.i("AssignmentTransformer: subscribeToAssignmentConsumptionChanges()")
        // AssignmentConsumptionChangeConsumer receives this instance and works on
        // assignmentConsumptionMapping and the items that depend on it.
        val subscriptionSpace = assignmentConsumptionChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AssignmentConsumptionChangeConsumer(this),
                        Consumer<Throwable> { throwable -> onError(throwable) })
        subscriptions.add(subscriptionSpace)
    }

    /**
     * Every stream failure, and any external caller's error, is funneled to observeErrors
     * subscribers.
     */
    fun onError(throwable: Throwable) {
        errorRelay.accept(throwable)
    }

    internal fun handleDueAssignmentUpdateUI() {
        // Posts one run of the due-time update after DUE_TIMER_DELAY, 20,000 ms, on the main
        // dispatcher. Only the latest handle is kept in handlerDueDisposable.
        handlerDueDisposable = handler.invokeOnTimeout(DUE_TIMER_DELAY, AssignmentTransformerHandleDueAssignmentUpdateUI(this), Dispatchers.Main)
    }

    /**
     * Used once after the initial load to create a timer for every future timestamp currently
     * present in the map.
     */
    private fun handleFutureAssignmentUpdateUI(userId: Long) {
        observableDispatcher.launchOn {
            // group assignments by their "show in future" date
            val map = assignmentMap.values.groupBy { it.first.show_in_future }

            // reschedule the update for every "show in future" date after the start date
            map.entries.forEach { entry ->

                val timestamp = entry.key
                if (timestamp != null) {
                    val showInFutureDate = timestamp.toDate()
                    // start date is set when loadAssignments() runs, otherwise current timestamp
                    val startUsageDate = startDate ?: Timestamp.now().toDate()
                    // Example: with startDate 10:00, a group at 09:00 is skipped and a group at
                    // 11:00 gets a timer.
                    if (showInFutureDate.after(startUsageDate)) {
                        // Any existing timer for the timestamp is disposed first, so the map never
                        // holds two live handles for one key.
                        handlerFutureDisposableList.remove(timestamp)?.dispose()
                        val assignment = entry.value.firstOrNull()?.first
                        // The countdown is taken from the group's first assignment. All members
                        // share the same show_in_future, so any member would give the same value.
                        val countdown = assignment?.showInFutureCountdownMillis()
                        if (countdown != null) {
                            handleFutureAssignmentUpdateUI(timestamp, countdown, userId)
                        }
                    }
                }
            }
        }
    }


    /**
     * Called for newly added assignments. Nothing is scheduled if the timestamp is null, already
     * has a timer, or yields no countdown.
     */
    internal fun addFutureAssignmentUpdateUI(assignment: Assignment, userId: Long) {
        val timestamp = assignment.show_in_future
        if (timestamp != null && handlerFutureDisposableList[timestamp] == null) {
            val countdown = assignment.showInFutureCountdownMillis() ?: return
            handleFutureAssignmentUpdateUI(timestamp, countdown, userId)
        }
    }

    /**
     * Stores the handle under timestamp, replacing any previous entry without disposing it.
     * Callers check for or dispose an existing entry beforehand.
     */
    private fun handleFutureAssignmentUpdateUI(timestamp: Timestamp, delayMillis: Long, userId: Long) {
        val handlerRunnable = AssignmentTransformerHandleFutureAssignmentUpdateUIDisposable(this, timestamp, userId)
        val disposable = handler.invokeOnTimeout(delayMillis, handlerRunnable, Dispatchers.Main)
        handlerFutureDisposableList[timestamp] = disposable
    }

    internal fun checkHasSubAssignments() {
        // true as soon as any assignment in the map has a non-null id_parent. An empty map gives
        // false.
        val hasSubAssignment = assignmentMap.values.any {
            it.first.id_parent != null
        }
        if (hasSubAssignments != hasSubAssignment) {
            hasSubAssignments = hasSubAssignment
            hasSubAssignmentRelay.accept(hasSubAssignment)
        }
    }


    /**
     * Counts assignments by their matchingFilters ids and publishes a BottomNotificationData with
     * the totals.
     */
    internal fun calculateNotification(userId: Long) {
        val assignments = assignmentMap.values.map { it.first }

        var totalTasks = 0
        var allAssignedTotal = 0

        var assignedUnclaimedTasks = 0
        var assignedCurrentUserTasks = 0

        var commentMention = 0

        for (assignment in assignments) {
            // keep only the filters counted in this method
            val activeFilters = assignment.matchingFilters.filter {
                // Only ids 1, 2, 8 and 14 are counted. Every other id in matchingFilters is
                // ignored.
                it == 1L || it == 2L || it == 8L || it == 14L
            }

            for (filter in activeFilters) {
                when (filter) {
                    1L -> {
                        totalTasks++

                        val isMyTask = assignment.assignees?.contains(userId) == true
                        if (isMyTask) {
                            allAssignedTotal++
                        }
                    }

                    2L -> {
                        totalTasks++

                        val isMyTask = assignment.assignees?.contains(userId) == true
                        if (isMyTask) {
                            allAssignedTotal++
                        }
                    }

                    8L -> {
                        // Assignments with null or empty assignees count as unclaimed. Any
                        // non-empty list increments assignedCurrentUserTasks, whichever users it
                        // contains.
                        if (assignment.assignees.isNullOrEmpty()) {
                            assignedUnclaimedTasks++
                        } else {
                            assignedCurrentUserTasks++
                        }
                    }

                    14L -> {
                        if (assignment.hasUnseenComments(userId)) {
                            commentMention++
                        }
                    }
                }
            }
        }
        // Example: one assignment with filters [1, 8] and assignees [userId] gives totalTasks 1,
        // allAssignedTotal 1, assignedUnclaimedTasks 0, assignedCurrentUserTasks 1 and
        // commentMention 0.
        bottomNotificationRelay.accept(BottomNotificationData(allAssignedTotal, totalTasks,
                assignedUnclaimedTasks, assignedCurrentUserTasks, commentMention))
    }

    companion object {
        /**
         * 20 seconds expressed in milliseconds, as invokeOnTimeout expects.
         */
        private val DUE_TIMER_DELAY = TimeUnit.SECONDS.toMillis(20)
    }

}
