/*
 * Loads the default user and the user list once from the Firestore service, and saves new
 * billboard messages. getData zips the first emission of each stream, so both must emit before the
 * view's showData runs. The combiner stores both values in this presenter's fields, and the view
 * then reads those fields. newMessage builds the message from the selected facility id and the
 * user id in shared preferences. It calls the confirm block inside withMainContext once the save
 * returns.
 */
package si.peldero.facility.noticeboard.add

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.BillboardMessage
import si.peldero.common.models.DefaultFlexUser
import si.peldero.common.models.FlexUser
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.launchOnDefault
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class NoticeAddPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) : BasePresenter<NoticeAddContract.View>(facilityApi, sharedPreferences) {

    /**
     * Filled in place by getData, so any reference to this list taken earlier sees the new
     * contents. It stays empty until the first zip completes.
     */
    val userList: MutableList<FlexUser> = mutableListOf()
    var defaultUser: DefaultFlexUser? = null

    fun getData() {
        val d: Disposable = Observable.zip(
            firestoreService.defaultUserObservable.take(1),
            firestoreService.usersObservable.take(1),
            BiFunction { defaultUser: DefaultFlexUser, userList: List<FlexUser> ->
                this.defaultUser = defaultUser
                // Clearing before addAll makes a repeated getData call replace the users instead
                // of appending duplicates.
                this.userList.clear()
                this.userList.addAll(userList)
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                // The combiner returns Unit, so this emission carries no data and the view reads
                // defaultUser and userList from the presenter.
                mvpView?.showData()
            },
            { throwable ->
                mvpView?.showError(throwable)
            }
        )
        // Kept in the presenter's subscriptions container so it can be disposed along with the
        // others.
        subscriptions.add(d)
    }

    fun newMessage(message: String, recipientList: List<Long>, confirmBlock: () -> Unit) {
        launchOnDefault {
            firestoreService.saveNewBillboardMessage(
                BillboardMessage(
                    message = message,
                    facilityId = sharedPreferences.getSelectedFacilityId(),
                    createdById = sharedPreferences.getUserId(),
                    recipients = recipientList
                )
            )
            // Reached only after saveNewBillboardMessage returns; if the save throws, confirmBlock
            // is never called.
            withMainContext {
                confirmBlock()
            }
        }
    }

}
