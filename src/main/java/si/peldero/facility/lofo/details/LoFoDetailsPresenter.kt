/*
 * Loads one lost-and-found item together with its categories, reservation guests and users, then
 * follows live changes to it. getData zips four Firestore streams, picks the item, and caches it
 * in originLoFoModel along with guestMap. After the first successful display it starts
 * observeLofoItem. State changes, deletion and upload refreshes act on originLoFoModel, so they do
 * nothing for the item until getData has emitted. File operations are passed straight to
 * uploadManager.
 */
package si.peldero.facility.lofo.details

import android.content.SharedPreferences
import android.net.Uri
import com.google.firebase.Timestamp
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function4
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Guest
import si.peldero.common.models.LoFoCategories
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.LofoComment
import si.peldero.common.models.LofoState
import si.peldero.common.models.Reservation
import si.peldero.common.models.UserFile
import si.peldero.common.preferences.getUserId
import si.peldero.network.api.ChangeType
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import si.peldero.network.upload.FileRequestData
import si.peldero.network.upload.UploadManager

class LoFoDetailsPresenter(facilityApi: FacilityApi,
                           private val firestoreService: FacilityFirestoreService,
                           private val uploadManager: UploadManager,
                           sharedPreferences: SharedPreferences) :
        BasePresenter<LoFoDetailsContract.View>(facilityApi, sharedPreferences) {
    /**
     * Maps guest id to Guest and is rebuilt on every zipped emission. It resolves an item's
     * guestId when live updates arrive.
     */
    val guestMap = mutableMapOf<Long, Guest>()
    /**
     * Holds the most recently known version of the shown item. It stays null until getData first
     * emits.
     */
    var originLoFoModel: LoFoModel? = null
    /**
     * Keeps the live-change subscription so observeLofoItem subscribes at most once while it is
     * active.
     */
    private var lofoItemSubscription: Disposable? = null

    /**
     * Returns null when nothing is loaded or the ids differ, so actions on any other id silently
     * do nothing.
     */
    fun getLostAndFound(documentReferenceId: String) = originLoFoModel?.takeIf { it.documentReferenceId == documentReferenceId }

    /**
     * documentReferenceId takes precedence over lostAndFoundId. If both are null, no item can
     * match.
     */
    fun getData(lostAndFoundId: Long?, documentReferenceId: String?) {

        // zip emits only after all four streams have emitted and pairs their nth values. A later
        // change in one stream is therefore not emitted until the other three emit again.
        val getLofoDetailsData = Observable.zip(
                firestoreService.lofoListBehaviourRelay,
                firestoreService.lofoCategoriesListBehaviourRelay,
                firestoreService.reservationsObservable,
                firestoreService.usersObservable,
                Function4 { lofoList: List<LoFoModel>,
                            categories: List<LoFoCategories>,
                            reservations: List<Reservation>,
                            users: List<FlexUser> ->

                    val filtered = lofoList.first { (if (documentReferenceId != null) it.documentReferenceId == documentReferenceId else lostAndFoundId != null && it.id == lostAndFoundId) }

                    // If no item matched, first() above throws NoSuchElementException. That
                    // exception reaches the error callback, which calls showError.
                    originLoFoModel = filtered

                    // Guests from all reservations are keyed by id. For a duplicate id,
                    // associateBy keeps the last guest.
                    val guests = reservations.flatMap { it.guests }.associateBy { it.id }

                    // The map is cleared before refilling so guests missing from the newest
                    // reservations are dropped.
                    guestMap.clear()
                    guestMap.putAll(guests)

                    return@Function4 LofoDetailsClass(filtered, categories, guests, users)
                })

        subscriptions.add(getLofoDetailsData
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mvpView?.showData(it)
                    // This runs after every emission, but the guard inside observeLofoItem
                    // prevents duplicate subscriptions.
                    observeLofoItem()
                }, { mvpView?.showError(it) }))
    }

    private fun observeLofoItem() {
        // Resubscribing is allowed only when no subscription was made yet (null) or the previous
        // one was disposed.
        if (lofoItemSubscription?.isDisposed == false) return
        val document = firestoreService.lofoChangedBehaviourRelay

        subscriptions.add(document
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ change ->
                    when (change.changeType) {
                        ChangeType.ITEM_UPDATED -> {
                            val changedObject = change.changedObject
                            // An update carrying no object is treated as a removal and passes null
                            // to the view.
                            if (changedObject == null) mvpView?.removeData(change.changedObject)
                            else if (changedObject.documentReference == originLoFoModel?.documentReference) {
                                // Updates to any other document are ignored. guestId is converted
                                // to Long to match the guestMap keys.
                                originLoFoModel = changedObject
                                mvpView?.updateData(changedObject, changedObject.guestId?.let { guestMap[it.toLong()] })
                            }
                        }
                        // A removal is forwarded for any item; it is not checked against the shown
                        // one.
                        ChangeType.ITEM_REMOVED -> {
                            mvpView?.removeData(change.changedObject)
                        }
                        else -> {

                        }

                    }
                }, { mvpView?.showError(it) }).also { lofoItemSubscription = it })

    }

    fun changeLofoState(documentReferenceId: String, state: LofoState) {
        // DELETED goes through delete, which also closes the screen. Other states are set on the
        // model with the current user id.
        if (state != LofoState.DELETED) getLostAndFound(documentReferenceId)?.updateState(state, getUserId(sharedPreferences))
        else delete(documentReferenceId)
    }

    fun delete(documentReferenceId: String) {
        getLostAndFound(documentReferenceId)?.delete(getUserId(sharedPreferences))
        // The screen is closed even when no loaded item matched the id.
        mvpView?.exitLofoDetailed()
    }

    /**
     * Builds a comment stamped with the current time and hands it to the model, then returns it to
     * the caller.
     */
    fun addComment(userId: Long, lofo: LoFoModel, text: String): LofoComment {
        val comment = LofoComment().apply {
            val now = Timestamp.now()
            // The id is the negated epoch millis, so newer comments get smaller ids. For example,
            // 2000 ms gives -2000, which sorts before -1000 from 1000 ms.
            val reversedTimestamp = -now.toDate().time
            id = reversedTimestamp
            lofoId = lofo.id
            comment = text
            // This is a second Timestamp.now(), so it can differ slightly from the time used for
            // the id and seenBy.
            created = Timestamp.now()
            this.userId = userId
            // The author is marked as having already seen their own comment.
            seenBy[userId.toString()] = now
        }

        lofo.addComment(comment, userId)

        return comment
    }

    fun checkFileUris() {
        uploadManager.checkFileUris()
    }

    fun subscribeToChanges(fileUri: Uri, block: (FileRequestData) -> Unit): Disposable = uploadManager.subscribeToChanges(fileUri, block)

    fun getFileRequestData(documentRefId: String): List<FileRequestData> = uploadManager.getFileRequestData(documentRefId)

    fun removeRequestData(fileRequestData: FileRequestData) {
        uploadManager.removeRequestData(fileRequestData)
        // Re-sends the current item so the view redraws without the removed upload entry.
        originLoFoModel?.let {
            mvpView?.updateData(it, it.guestId?.let { guestId -> guestMap[guestId.toLong()] })
        }
    }

    fun removeUploadedFiles(userFiles: List<UserFile>): List<UserFile> = uploadManager.removeUploadedFiles(userFiles)

    fun retryFileUpload(fileRequestData: FileRequestData) {
        // The attempt is tagged USER_RETRY to set it apart from other attempt types.
        uploadManager.upload(fileRequestData, FileRequestData.Attempt.Type.USER_RETRY)
    }
}
