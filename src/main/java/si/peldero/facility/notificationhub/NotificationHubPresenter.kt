/*
 * Builds the notification list for a NotificationHubFragment from Firestore-backed streams.
 * loadNotifications first starts buffering event change batches, then takes one snapshot each of
 * events, facilities, assignments, lost-and-found items, spaces, consumptions and reservations,
 * indexes them by id, joins each event to its related records and shows the result. Only after
 * that first list is shown does it consume the buffered change batches: each batch updates the
 * event map on a single-thread dispatcher, and the joined list is rebuilt and pushed again on the
 * main thread. Paging and marking events as seen are passed on to the Firestore service.
 */
package si.peldero.facility.notificationhub

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxrelay2.ReplayRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.Assignment
import si.peldero.common.models.Event
import si.peldero.common.models.Facility
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnDefault
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.facility.notification.NotificationUtil
import si.peldero.facility.notification.ui.Notification
import si.peldero.facility.util.isNotice
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class NotificationHubPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences,
) : BasePresenter<NotificationHubFragment>(facilityApi, sharedPreferences) {

    /**
     * Change handling and getNextEvents both run on this one dispatcher, so their reads and writes
     * of eventMap happen one at a time.
     */
    private val observableDispatcher = newSingleThreadDispatcher()
    /**
     * A ReplayRelay keeps every batch it receives and replays them all to later subscribers, so
     * batches that arrive before subscribeToChanges subscribes are still applied.
     */
    private var eventsChangesRelay: ReplayRelay<List<ChangedObjectReference<Event>>> =
        ReplayRelay.create()
    /**
     * Keyed by the event's document reference id, unlike the other maps, which use numeric ids.
     * Notices are never stored here.
     */
    private val eventMap = mutableMapOf<String, Event>()
    private val facilityMap = mutableMapOf<Long, Facility>()
    private val assignmentsMap = mutableMapOf<Long, Assignment>()
    private val lostAndFoundMap = mutableMapOf<Long, LoFoModel>()
    private val spacesMap = mutableMapOf<Long, Space>()
    private val consumptionsMap = mutableMapOf<Long, SpaceConsumption>()
    private val reservationsMap = mutableMapOf<Long, Reservation>()

    private fun observeChanges() {
        subscriptions.add(
            firestoreService.eventBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        eventsChangesRelay.accept(it)
                    },
                    {
                        this.mvpView?.showError(it)
                    }
                )
        )
    }

    fun loadNotifications() {
        // Called first so that changes arriving while the snapshot loads are already being
        // buffered in eventsChangesRelay.
        observeChanges()
        // With take(1) on every source, the combiner runs once, after all seven have emitted their
        // first value. If any source completes without emitting, no list is shown.
        subscriptions.add(
            Observable.combineLatest(
                firestoreService.eventsListBehaviourRelay.take(1),
                firestoreService.facilityListBehaviorRelay.take(1),
                firestoreService.assignmentsObservable.take(1),
                firestoreService.lofoListBehaviourRelay.take(1),
                firestoreService.spacesListBehaviourRelay.take(1),
                firestoreService.spaceConsumptionsListBehaviourRelay.take(1),
                firestoreService.reservationsObservable.take(1),
                { events, facilities, assignments, lostAndFound, spaces, consumptions, reservations ->

                    eventMap.putAll(events.filter { !it.isNotice }.associateBy { it.documentReferenceId })
                    // associateBy keeps the last element for a repeated id, and putAll overwrites
                    // existing keys.
                    facilityMap.putAll(facilities.associateBy { it.id })
                    assignmentsMap.putAll(assignments.associateBy { it.id })
                    lostAndFoundMap.putAll(lostAndFound.associateBy { it.id })
                    spacesMap.putAll(spaces.associateBy { it.id })
                    consumptionsMap.putAll(consumptions.associateBy { it.id })
                    reservationsMap.putAll(reservations.associateBy { it.id })
                    transformEvents()
                }
            )
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        mvpView?.showNotifications(it)
                        subscribeToChanges()
                    },
                    {
                        this.mvpView?.showError(it)
                    }
                )
        )
    }

    /**
     * Joins each stored event to its related records by id. A missing id or an absent record
     * leaves that field null. The output follows eventMap's insertion order.
     */
    private fun transformEvents(): List<Notification> {
        val tempList = mutableListOf<Notification>()
        eventMap.entries.forEach {
            val eventFacility = facilityMap[it.value.facilityId]
            val assignment = assignmentsMap[it.value.assignmentId]
            val loFo = lostAndFoundMap[it.value.lostAndFoundId]
            val consumption = consumptionsMap[it.value.spaceConsumptionId]
            val reservation = reservationsMap[it.value.reservationId]
            var space: Space? = null
            // Space lookup order: the event's own spaceId, then the assignment's id_space, then
            // the consumption's spaceId, then the reservation's id_space. For example, an event
            // with no spaceId whose assignment has id_space 7 gets spacesMap[7], even if a
            // consumption points elsewhere.
            if (it.value.spaceId != null) {
                // The id is converted to Long to match the spacesMap keys.
                space = spacesMap[it.value.spaceId!!.toLong()]
            }
            if (space == null) {
                space = if (assignment != null && assignment.id_space != null) spacesMap[assignment.id_space!!] else null
            }
            if (space == null) {
                space = if (consumption != null) spacesMap[consumption.spaceId] else null
            }
            if (space == null) {
                space = if (reservation != null) spacesMap[reservation.id_space] else null
            }



            tempList.add(
                Notification(
                    it.value,
                    eventFacility,
                    assignment,
                    loFo,
                    space,
                    consumption,
                    reservation
                )
            )
        }

        return tempList
    }

    private fun subscribeToChanges() {
        subscriptions.add(
            eventsChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // The batch is applied off the main thread, on the same dispatcher used by
                        // getNextEvents.
                        observableDispatcher.launchOn {
                            it.forEach { event ->
                                when (event.changeType) {
                                    // An add and an update both overwrite the entry under the
                                    // document reference id. A change whose object is null or is a
                                    // notice leaves the map as it is.
                                    ChangeType.ITEM_ADDED, ChangeType.ITEM_UPDATED -> {
                                        event.changedObject?.let { eventObj ->
                                            if (!eventObj.isNotice)
                                                eventMap[eventObj.documentReferenceId] = eventObj
                                        }
                                    }
                                    ChangeType.ITEM_REMOVED -> {
                                        // A removal is keyed by the reference's own document id,
                                        // not by changedObject.
                                        eventMap.remove(event.documentReferenceId)
                                    }
                                    else -> {}
                                }
                            }

                            // Rebuilt once, after the whole batch has been applied, so the view
                            // gets one update per batch.
                            val transformedEvents = transformEvents()

                            withMainContext {
                                mvpView?.showNotifications(transformedEvents)
                            }
                        }
                    },
                    {
                        mvpView?.showError(it)
                    }
                )
        )
    }

    val loadingEvents: Boolean
        get() = firestoreService.loadingEvents

    val hasMoreEvents: Boolean
        get() = firestoreService.hasMoreEvents

    fun getNextEvents() {
        observableDispatcher.launchOn {
            // The smallest event id serves as the paging cursor. For ids 40, 35 and 52, the next
            // page is requested from 35. An empty map sends no request.
            eventMap.values.minByOrNull {
               it.id
            }?.let { lastEvent ->
                firestoreService.getNextEvents(lastEvent.id)
            }
        }
    }

    fun updateEventAsSeen(context: Context, event: Event) {
        launchOnDefault {
            try {
                // The system notification is cleared only if this update does not throw. If it
                // throws, the exception goes to Crashlytics and the notification stays.
                firestoreService.updateEventAsSeen(event.id, Timestamp.now())

                withMainContext {
                    // Uses the event id converted to Int as the notification id.
                    NotificationUtil.clearNotification(context, event.id.toInt())
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    fun updateEventsAsSeen(context: Context, events: List<Event>) {
        launchOnDefault {
            try {
                // The ids are computed once and used both for the Firestore update and, as Ints,
                // for clearing the notifications.
                val eventIds = events.map { it.id }
                firestoreService.updateEventsAsSeen(eventIds, Timestamp.now())

                withMainContext {
                    NotificationUtil.clearNotifications(context, eventIds.map { it.toInt() })
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }
}
