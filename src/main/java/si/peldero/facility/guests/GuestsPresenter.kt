/*
 * Loads guest data for a GuestsContract.View from two Firestore streams. loadGuests adds two
 * subscriptions to subscriptions: a one-shot pairing of the first reservations list with the first
 * default user, and an open stream of user changes that only refreshes the followed ids. Both run
 * on the io scheduler and deliver on the main thread. Every result goes through mvpView?, so
 * nothing is delivered while no view is attached.
 */
package si.peldero.facility.guests

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.DefaultFlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class GuestsPresenter(facilityApi: FacilityApi, private val firestoreService: FacilityFirestoreService,
                      sharedPreferences: SharedPreferences) : BasePresenter<GuestsContract.View>(facilityApi, sharedPreferences) {

    /**
     * With reservationIds only those reservations are listed; without, the checked in, due in and
     * due out ones. The followed guests are the user's guest_subscriptions; later changes of the
     * user only refresh the followed marks.
     */
    fun loadGuests(reservationIds: List<Long>? = null) {
        // take(1) on each source makes combineLatest emit exactly once, after both sources have
        // produced a value, and then complete.
        subscriptions.add(
            Observable.combineLatest(firestoreService.reservationsObservable.take(1), firestoreService.defaultUserObservable.take(1),
                BiFunction { reservations: List<Reservation>, user: DefaultFlexUser ->
                    val list = if (reservationIds != null) reservations.filter { reservationIds.contains(it.id) }
                    else reservations.filter {
                        it.status == ReservationStatus.CHECKED_IN.id || it.status == ReservationStatus.DUE_IN.id
                                || it.status == ReservationStatus.DUE_OUT.id
                    }
                    // A user without guest_subscriptions follows no one.
                    list to (user.guest_subscriptions ?: emptyList())
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (reservations, followed) ->
                    mvpView?.showData(reservations, followed)
                }, { e -> mvpView?.showError(e) })
        )

        subscriptions.add(
            firestoreService.defaultUserChangedBehaviourRelay
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    mvpView?.updateFollowedGuests(user.guest_subscriptions ?: emptyList())
                }, { e -> mvpView?.showError(e) })
        )
    }
}
