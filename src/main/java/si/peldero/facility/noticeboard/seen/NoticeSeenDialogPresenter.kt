/*
 * Keeps a dialog's view in step with one noticeboard message, picked by its document reference id,
 * and with the list of users. getData starts everything: it first forwards batch changes into a
 * replay relay, then zips message lists with user lists and shows the matching message. After the
 * first zipped result it subscribes to that relay. It applies each batch of changes to eventMap
 * and pushes the current message and the last user list to the view. Every subscription is added
 * to subscriptions so the base presenter can hold them.
 */
package si.peldero.facility.noticeboard.seen

import android.content.SharedPreferences
import com.jakewharton.rxrelay2.ReplayRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.Event
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class NoticeSeenDialogPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) :
    BasePresenter<NoticeSeenDialogContract.View>(facilityApi, sharedPreferences) {

    // Observable thread
    private val observableDispatcher = newSingleThreadDispatcher()

    /**
     * Keeps every batch accepted since creation, so a subscriber added later still receives all
     * earlier batches in order before live ones.
     */
    private var eventsChangesRelay: ReplayRelay<List<ChangedObjectReference<Event>>> =
            ReplayRelay.create()

    /**
     * Only events whose id equals the requested id are put here, so on the add path it holds at
     * most that one message.
     */
    private var eventMap = mutableMapOf<String, Event>()
    /**
     * Last user list from the zip, reused when change updates are pushed to the view.
     */
    private var userList = emptyList<FlexUser>()

    fun getData(documentReferenceId: String) {

        // Listen for new messages
        observeChanges()
        var changesStarted = false

        // zip pairs the n-th message list with the n-th user list, so the view only updates once
        // both sources have emitted again.
        val disposable =
            Observable.zip(
                firestoreService.noticeboardMessagesListBehaviourRelay,
                firestoreService.usersObservable,
                BiFunction<List<Event>, List<FlexUser>, Pair<Event?, List<FlexUser>>>
                { eventList: List<Event>, userList: List<FlexUser> ->

                    // Store userList
                    this.userList = userList

                    // Add messages to map
                    val eventItem = eventList.firstOrNull { matchesMessageItem(documentReferenceId, it) }?.let {
                        // For example, with events "a" and "b" and a requested id of "b", only "b"
                        // is cached and shown; if nothing matches, the view gets null with the
                        // users.
                        eventMap[it.documentReferenceId] = it
                        it
                    }
                    Pair(eventItem, userList)
                }
            ).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { pair ->
                        mvpView?.showData(pair.first, pair.second)

                        // Subscribe to changes on this message, once: a later emission would replay
                        // every change again.
                        if (!changesStarted) {
                            changesStarted = true
                            subscribeToChanges(documentReferenceId)
                        }
                    },
                    {
                        mvpView?.showError(it)
                    }
                )
        subscriptions.add(disposable)
    }

    private fun observeChanges() {
        // Started before the zip, so batches that arrive before the first zipped result are
        // buffered in the relay rather than lost.
        val disposable = firestoreService.noticeboardMessageBatchChangesRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { listChanges ->
                    eventsChangesRelay.accept(listChanges)
                },
                { error ->
                    mvpView?.showError(error)
                }
            )

        subscriptions.add(disposable)
    }

    private fun subscribeToChanges(documentReferenceId: String) {
        // Replays every buffered batch first, then live ones, each applied in the order received.
        val disposable = eventsChangesRelay.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { listChanges ->
                    launchOn(observableDispatcher) {
                        listChanges.forEach { reference ->
                            when (reference.changeType) {
                                ChangeType.ITEM_ADDED,
                                ChangeType.ITEM_UPDATED -> {
                                    // An added or updated change with no object is skipped, and a
                                    // matching one replaces any earlier copy.
                                    reference.changedObject?.let { eventItem ->
                                        if (matchesMessageItem(documentReferenceId, eventItem)) {
                                            eventMap[eventItem.documentReferenceId] = eventItem
                                        }
                                    }
                                }
                                // Removal is by the reference's own id, so removing the requested
                                // message makes the later lookup yield null.
                                ChangeType.ITEM_REMOVED -> eventMap.remove(reference.documentReferenceId)
                                else -> {
                                    // no-op
                                }
                            }
                        }
                        // The view is called once per batch after the whole batch is applied, even
                        // if the batch never touched this message.
                        withMainContext {

                            // Update with changes
                            mvpView?.onEventUpdated(eventMap[documentReferenceId], userList)
                        }
                    }
                },
                { error ->
                    mvpView?.showError(error)
                }
            )

        subscriptions.add(disposable)
    }

    private fun matchesMessageItem(documentReferenceId: String, event: Event) : Boolean {
        return event.documentReferenceId == documentReferenceId
    }
}
