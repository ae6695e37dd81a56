/*
 * Builds the list for the notification screen by joining the user's unread events of one type with
 * their related records, and marks events seen both in Firestore and in the system tray.
 * loadNotifications combines the live event stream with single snapshots of the other lists,
 * builds NotificationItems on a computation thread and hands them to the view on the main thread,
 * or hands the error to showError. The seen methods run in a background coroutine, write the
 * current timestamp, then clear the posted notifications on the main context; failures are only
 * recorded in Crashlytics.
 */
package si.peldero.facility.notification.ui

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import si.peldero.common.models.Event
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.launchOnDefault
import si.peldero.common.utils.withMainContext
import si.peldero.facility.notification.NotificationUtil
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

/**
 * Feeds the modal notification screen: the user's unseen events of one notification type, each
 * with its facility, assignment, lost-and-found report, space, consumption and reservation.
 */
class NotificationPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences,
) : BasePresenter<NotificationActivity>(facilityApi, sharedPreferences) {

    /**
     * Follows the events, so seen events drop out of the list while the screen is open.
     */
    fun loadNotifications(type: String, userId: Long, locale: Locale, onClick: (Notification) -> Unit) {
        // The language is read once per load, so items rebuilt later in the same subscription keep
        // it.
        val languageId = sharedPreferences.getLanguageId()
        // Only the events relay stays live; the six other sources pass just their first value
        // through take(1). combineLatest emits nothing until all seven have emitted, and
        // afterwards rebuilds every item whenever the events change, against those first snapshots
        // of facilities, assignments and the rest.
        subscriptions.add(
            Observable.combineLatest(
                firestoreService.eventsListBehaviourRelay,
                firestoreService.facilityListBehaviorRelay.take(1),
                firestoreService.assignmentsObservable.take(1),
                firestoreService.lofoListBehaviourRelay.take(1),
                firestoreService.spacesListBehaviourRelay.take(1),
                firestoreService.spaceConsumptionsListBehaviourRelay.take(1),
                firestoreService.reservationsObservable.take(1),
                { events, facilities, assignments, lostAndFound, spaces, consumptions, reservations ->
                    events
                        .filter { it.type == type && it.isUserRecipient(userId) && !it.isRead(userId) }
                        .map { event ->
                            val assignment = assignments.firstOrNull { it.id == event.assignmentId }
                            // Each lookup yields null when no record has the event's id, and the
                            // Notification then carries null in that place.
                            val consumption = consumptions.firstOrNull { it.id == event.spaceConsumptionId }
                            val reservation = reservations.firstOrNull { it.id == event.reservationId }
                            // The event's own space first, then the assignment's, the consumption's
                            // and the reservation's.
                            val spaceId = event.spaceId ?: assignment?.id_space ?: consumption?.spaceId ?: reservation?.id_space
                            // parseDataId runs on the Notification before it is wrapped, so the
                            // item receives it only after that call.
                            NotificationItem(
                                Notification(
                                    event,
                                    facilities.firstOrNull { it.id == event.facilityId },
                                    assignment,
                                    lostAndFound.firstOrNull { it.id == event.lostAndFoundId },
                                    spaces.firstOrNull { it.id == spaceId },
                                    consumption,
                                    reservation
                                ).apply { parseDataId() },
                                languageId,
                                userId,
                                locale,
                                onClick
                            )
                        }
                }
            )
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { mvpView?.showNotifications(it) },
                    { mvpView?.showError(it) }
                )
        )
    }

    /**
     * The seen time is the device clock at the call; the tray notification is found by the event
     * id converted with toInt, which keeps the low 32 bits.
     */
    fun updateEventAsSeen(context: Context, event: Event) {
        launchOnDefault {
            try {
                // Clearing follows the write, so when the write throws the tray notification stays
                // and the exception is only recorded.
                firestoreService.updateEventAsSeen(event.id, Timestamp.now())
                withMainContext {
                    NotificationUtil.clearNotification(context, event.id.toInt())
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Marks all the events in one write with a single shared timestamp, then clears their
     * notifications together.
     */
    fun updateEventsAsSeen(context: Context, events: List<Event>) {
        launchOnDefault {
            try {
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
