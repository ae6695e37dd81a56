/*
 * Shows noticeboard messages and keeps them current for the attached view. getData zips the
 * message list with the user list, builds a NoticeDataItem for each matching event, caches each
 * pair in eventMap and hands the list to the view. Once that first list is shown, batches of
 * Firestore changes are applied to eventMap on observableDispatcher and sent as batchItemChanges;
 * these batches have been buffered in a replay relay since before the zip. A timer that
 * reschedules itself every five seconds refreshes the time text of cached items. detachView stops
 * the timer and drops the locale context.
 */
package si.peldero.facility.noticeboard

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.Timestamp
import com.jakewharton.rxrelay2.ReplayRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle

import si.peldero.common.models.Event
import si.peldero.common.models.FlexUser
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnDefault
import si.peldero.common.utils.newHandlerDispatcher
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter


class NoticeboardListPresenter(
        val context: Context,
        facilityApi: FacilityApi,
        private val firestoreService: FacilityFirestoreService,
        sharedPreferences: SharedPreferences
) : BasePresenter<NoticeboardListContract.View>(facilityApi, sharedPreferences) {
    companion object {
        /**
         * Five seconds, expressed in milliseconds (5000) for invokeOnTimeout.
         */
        private val TIMER_DELAY = TimeUnit.SECONDS.toMillis(5)
    }

    /**
     * Change handling and the timer refresh both launch their eventMap and diff work on this
     * dispatcher.
     */
    val observableDispatcher = newSingleThreadDispatcher()

    /**
     * userId, languageId and isDetailed are read or set in getData and reused by every later item
     * build from changes.
     */
    private var userId: Long = 0
    private lateinit var languageId: String
    private var isDetailed: Boolean = false

    /**
     * The context passed to getData is preferred over the constructor context when building or
     * updating items. It is nulled in detachView, so later work falls back to the constructor
     * context.
     */
    private var localeContext: Context? = null
    private val handler = newHandlerDispatcher("noticeboard_presenter-handler")
    /**
     * Handle of the pending timer timeout. Disposing it in detachView is what stops the refresh
     * chain.
     */
    private var handlerTimeDisposable: DisposableHandle? = null
    private val eventsChangesRelay: ReplayRelay<List<ChangedObjectReference<Event>>> = ReplayRelay.create() // replays received changes to every later subscriber

    /**
     * Keyed by documentReferenceId, this holds the last event and item built for each displayed
     * row. Removals and time refreshes are diffed against it, so only ids present here produce
     * ITEM_REMOVED or time updates.
     */
    private val eventMap = mutableMapOf<String, Pair<Event, NoticeDataItem>>()
    /**
     * Latest users from the zip, kept so that items built from later changes use the same list.
     */
    private var userList: List<FlexUser> = emptyList()

    fun getData(
            context: Context,
            documentReferenceId: String? = null,
            notificationId: Long? = null,
            isDetailed: Boolean = false
    ) {
        localeContext = context
        this.isDetailed = isDetailed

        userId = sharedPreferences.getUserId()
        languageId = sharedPreferences.getLanguageId()

        // Called before the zip so that change batches arriving before the first list are captured
        // in the replay relay and not lost.
        observeChanges()
        var changesStarted = false

        // zip pairs the n-th emission of each source, so a new list is built only after both the
        // messages relay and the users observable have emitted again.
        val subscription = Observable.zip(
                firestoreService.noticeboardMessagesListBehaviourRelay,
                firestoreService.usersObservable,
                { events: List<Event>, userList: List<FlexUser> ->
                    this.userList = userList

                    val noticeboardDataItems = arrayListOf<NoticeDataItem>()
                    events.forEach {
                        // Items are built only for events that pass matchesMessageItem. With no
                        // target parameters, that is every event.
                        val newItem = if (it.matchesMessageItem(documentReferenceId, notificationId)) {
                            val item = NoticeDataItem.newItem(
                                    context,
                                    it,
                                    userList,
                                    userId,
                                    languageId,
                                    isDetailed
                            )

                            // Seeds the cache that subscribeToChanges and the timer diff against.
                            eventMap[it.documentReferenceId] = Pair(it, item)

                            item
                        }
                        else {
                            null
                        }

                        newItem?.let { noticeboardDataItems.add(it) }
                    }

                    noticeboardDataItems
                }
        )
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { theList ->
                    mvpView?.showData(theList)

                    // Changes are consumed only after showData, so batchItemChanges never refers
                    // to rows the view has not received. Both start once; a later emission would
                    // replay every change again and start a second timer.
                    if (!changesStarted) {
                        changesStarted = true
                        subscribeToChanges(documentReferenceId, notificationId)
                        handleTimeNoticeboardUpdateUI()
                    }
                }, { theError ->
                    mvpView?.showError(theError)
                })

        subscriptions.add(subscription)
    }

    /**
     * Only forwards raw change batches into eventsChangesRelay, decoupling their arrival from when
     * getData starts consuming them.
     */
    private fun observeChanges() {
        val subscription = firestoreService.noticeboardMessageBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { theObjects ->
                    eventsChangesRelay.accept(theObjects)
                }, { theError ->
                    mvpView?.showError(theError)
                })

        subscriptions.add(subscription)
    }

    private fun subscribeToChanges(
            documentReferenceId: String? = null,
            notificationId: Long? = null
    ) {
        // Subscribing to a ReplayRelay first delivers every batch accepted so far, in order, then
        // live batches.
        val subscription = eventsChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { listChanges ->
                    observableDispatcher.launchOn {
                        val changes = mutableListOf<NoticeboardListContract.NoticeDataChange>()

                        listChanges.forEach {
                            when (it.changeType) {
                                ChangeType.ITEM_ADDED,
                                ChangeType.ITEM_UPDATED -> {
                                    // A change with a null changedObject is skipped entirely.
                                    it.changedObject?.also { changedObject ->
                                        if (changedObject.matchesMessageItem(documentReferenceId, notificationId)) {
                                            val existingItem = eventMap[changedObject.documentReferenceId]
                                            // If the id is already cached, the existing item is
                                            // updated via updateItem and that result is stored.
                                            // Otherwise a fresh item is built, even for
                                            // ITEM_UPDATED.
                                            val newItem = existingItem?.second?.let { t -> t.updateItem(
                                                    localeContext ?: context,
                                                    changedObject,
                                                    userList,
                                                    userId,
                                                    languageId,
                                                    isDetailed
                                            ) } ?: NoticeDataItem.newItem(
                                                    localeContext ?: context,
                                                    changedObject,
                                                    userList,
                                                    userId,
                                                    languageId,
                                                    isDetailed
                                            )

                                            eventMap[changedObject.documentReferenceId] = Pair(changedObject, newItem)

                                            // The reported change type (ITEM_ADDED or
                                            // ITEM_UPDATED) is passed through unchanged.
                                            changes.add(
                                                    NoticeboardListContract.NoticeDataChange(
                                                            changeType = it.changeType,
                                                            documentReferenceId = it.documentReferenceId,
                                                            event = changedObject,
                                                            dataItem = newItem
                                                    )
                                            )
                                        } else {
                                            // An event that no longer matches the target is
                                            // reported as a removal, but only if it was cached.
                                            // For example, when targeting document "a", an update
                                            // for an uncached "b" emits nothing.
                                            val item = eventMap.remove(it.documentReferenceId)
                                            if (item != null) {
                                                changes.add(
                                                        NoticeboardListContract.NoticeDataChange(
                                                                changeType = ChangeType.ITEM_REMOVED,
                                                                documentReferenceId = it.documentReferenceId,
                                                                event = item.first,
                                                                dataItem = item.second
                                                        )
                                                )
                                            }
                                        }
                                    }
                                }
                                // Removing an id that is not in eventMap produces no change.
                                ChangeType.ITEM_REMOVED -> {
                                    val item = eventMap.remove(it.documentReferenceId)
                                    if (item != null) {
                                        changes.add(
                                                NoticeboardListContract.NoticeDataChange(
                                                        changeType = ChangeType.ITEM_REMOVED,
                                                        documentReferenceId = it.documentReferenceId,
                                                        event = item.first,
                                                        dataItem = item.second
                                                )
                                        )
                                    }
                                }
                                else ->
                                    Unit
                            }
                        }

                        // At most one view call per received batch, and none when nothing relevant
                        // changed.
                        if (changes.isNotEmpty()) {
                            withMainContext {
                                mvpView?.batchItemChanges(changes)
                            }
                        }
                    }
                }, { theError ->
                    mvpView?.showError(theError)
                })

        subscriptions.add(subscription)
    }

    /**
     * Writes the current time as the seen timestamp for the given document, in a coroutine that
     * does not block the caller.
     */
    fun markAsSeen(documentReferenceId: String) {
        // mark notice as seen use case
        launchOnDefault {
            firestoreService.updateNoticeboardMessageAsSeen(
                documentReferenceId,
                Timestamp.now()
            )
        }
    }

    /**
     * The timer is disposed and the locale context dropped before the base class detaches the
     * view.
     */
    override fun detachView() {
        handlerTimeDisposable?.dispose()
        handlerTimeDisposable = null
        localeContext = null

        super.detachView()
    }

    /**
     * Returns false only when a target is given and the event matches neither part of it. With
     * documentReferenceId "a" and notificationId null, event "a" matches and event "b" with id 5
     * does not. With both given, matching either one is enough.
     */
    private fun Event.matchesMessageItem(
            documentReferenceId: String? = null,
            notificationId: Long? = null): Boolean
    {
        return !(
                (documentReferenceId != null || notificationId != null) // we have targeted parameters, meaning, the only messages we care about are those that match the parameters
                && documentReferenceId != this.documentReferenceId // document reference id does not match
                && notificationId != this.id // notification id does not match this event id
                )
    }

    /**
     * Schedules a one-shot timeout on the handler dispatcher that fires after TIMER_DELAY on
     * Dispatchers.Main. The job it launches calls this method again, forming a chain that runs
     * until handlerTimeDisposable is disposed.
     */
    private fun handleTimeNoticeboardUpdateUI() {
        handlerTimeDisposable = handler.invokeOnTimeout(TIMER_DELAY, {
            // This handle belongs to the timeout that just fired. A new one is assigned when the
            // next run is scheduled.
            handlerTimeDisposable?.dispose()

            observableDispatcher.launchOn {
                val changes = mutableListOf<NoticeboardListContract.NoticeDataChange>()

                eventMap.values.forEach {
                    // The id for the change and the cache write-back is taken from the event's
                    // documentReference.
                    val documentReferenceId = it.first.documentReference.id

                    // Only items whose time text actually changed produce an ITEM_UPDATED entry.
                    val item = updateDataItemTime(it.second, it.first)
                    if (item != null) {
                        changes.add(
                                NoticeboardListContract.NoticeDataChange(
                                        changeType = ChangeType.ITEM_UPDATED,
                                        documentReferenceId = documentReferenceId,
                                        event = it.first,
                                        dataItem = item
                                )
                        )

                        // Stores the pair again under the same key. The item is the instance that
                        // updateTime already changed in place.
                        eventMap[documentReferenceId] = Pair(it.first, item)
                    }
                }

                // No view call is made when no item's time changed on this tick.
                if (changes.isNotEmpty()) {
                    withMainContext {
                        mvpView?.batchItemChanges(changes)
                    }
                }

                // schedule the next time update
                handleTimeNoticeboardUpdateUI()
            }
        }, Dispatchers.Main)
    }

    /**
     * Returns the same instance that updateTime changed in place if it reports a change, otherwise
     * null, so callers can filter on null.
     */
    private fun updateDataItemTime(dataItem: NoticeDataItem, event: Event): NoticeDataItem? {
        return if (dataItem.updateTime(localeContext ?: context, event)) {
            dataItem
        }
        else {
            null
        }
    }
}
