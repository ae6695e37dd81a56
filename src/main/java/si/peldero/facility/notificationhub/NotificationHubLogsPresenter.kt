/*
 * Keeps a map of non-notice events keyed by document reference id and pushes it to the fragment as
 * a list of NotificationLog. The map is seeded once from the events list relay, then kept current
 * by batched change sets from the Firestore service. loadLogs must be called first: it starts
 * buffering change batches in a replay relay before the seed arrives, and applies them only after
 * the seed is merged. Every read and write of the map runs on one single-thread dispatcher, and
 * only the view calls switch to the main context.
 */
package si.peldero.facility.notificationhub

import android.content.SharedPreferences
import com.jakewharton.rxrelay2.ReplayRelay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.Event
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.facility.util.isNotice
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class NotificationHubLogsPresenter(facilityApi: FacilityApi,
                                   private val firestoreService: FacilityFirestoreService,
                                   sharedPreferences: SharedPreferences) : BasePresenter<NotificationHubLogsFragment>(facilityApi, sharedPreferences) {
    
    /**
     * One thread for all map work, so eventMap, a plain non-synchronized map, is never touched by
     * two coroutines at once.
     */
    val observableDispatcher = newSingleThreadDispatcher()

    /**
     * ReplayRelay keeps every batch it has received, so batches that arrive while the seed is
     * loading are replayed to subscribeToChanges rather than lost.
     */
    private var eventsChangesRelay: ReplayRelay<List<ChangedObjectReference<Event>>> = ReplayRelay.create()

    /**
     * Keying by documentReferenceId means an add or update for a known event replaces its entry
     * instead of duplicating it.
     */
    val eventMap = mutableMapOf<String, Event>()

    private fun observeChanges() {
        subscriptions.add(

            firestoreService
                .eventBatchChangesRelay
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ changes ->
                    eventsChangesRelay.accept(changes)
                }, { error ->
                    mvpView?.showError(error)
                })
        )
    }

    fun loadLogs() {
        // Subscribed before the seed is requested, so no change batch published during the load is
        // missed.
        observeChanges()

        subscriptions.add(
            firestoreService.eventsListBehaviourRelay
                .take(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ events ->
                    observableDispatcher.launchOn {
                        // putAll overwrites entries with the same key, so events already in the
                        // map are refreshed rather than duplicated.
                        eventMap.putAll(
                            events
                                .filter {
                                    !it.isNotice
                                }
                                .associateBy { it.documentReferenceId }
                        )
                        val logs = transformEvents()
                        withMainContext {
                            mvpView?.showLogs(logs)
                        }
                        // Subscribing only after the seed is merged makes replayed batches apply
                        // on top of it: if the seed holds A and B and a batch removing B came in
                        // meanwhile, the replay removes B.
                        subscribeToChanges()
                    }
                }, { error ->
                    mvpView?.showError(error)
                })
        )
    }

    private fun subscribeToChanges() {
        subscriptions.add(
            eventsChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ changes ->
                    observableDispatcher.launchOn {
                        changes.forEach { changedObjectReference ->
                            when (changedObjectReference.changeType) {
                                ChangeType.ITEM_ADDED,
                                ChangeType.ITEM_UPDATED -> {
                                    // A null changedObject on an add or update leaves the map
                                    // unchanged.
                                    changedObjectReference.changedObject?.let { event ->
                                        if (!event.isNotice) {
                                            eventMap[event.documentReferenceId] = event
                                        }
                                    }
                                }
                                ChangeType.ITEM_REMOVED -> {
                                    // Removal uses the reference's own id, so it works even when
                                    // changedObject is null.
                                    eventMap.remove(changedObjectReference.documentReferenceId)
                                }
                            }
                        }
                        val logs = transformEvents()
                        withMainContext {
                            mvpView?.showLogs(logs)
                        }
                    }
                }, { error ->
                    mvpView?.showError(error)
                })
        )
    }

    /**
     * Builds one log per entry in map iteration order, which for mutableMapOf is insertion order,
     * so an updated event keeps its original position; the language id is read from preferences
     * for each entry.
     */
    private fun transformEvents(): MutableList<NotificationLog> {
        return eventMap
            .map { eventEntry ->
                NotificationLog(
                    eventEntry.value,
                    getLanguageId(sharedPreferences)
                )
            }
            .toMutableList()
    }

    /**
     * Read straight from the service on each access, so it reflects the service's current paging
     * state.
     */
    val loadingEvents get() = firestoreService.loadingEvents

    val hasMoreEvents get() = firestoreService.hasMoreEvents

    fun getNextEvents() {

        // Request the page that follows the event with the lowest id loaded so far
        observableDispatcher.launchOn {
            // minByOrNull gives null on an empty map, so nothing is requested before the first load.
            eventMap.values.minByOrNull { it.id }?.let { lastEvent ->
                firestoreService.getNextEvents(lastEvent.id)
            }
        }
    }

}
