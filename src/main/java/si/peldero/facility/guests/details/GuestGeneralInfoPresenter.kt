/*
 * Loads the current reservations of one guest, each paired with its spaces, and sends them to the
 * view. Only the first spaces list is used, but every new reservations emission recomputes the
 * map. The work is subscribed on the io scheduler, and the results are delivered on the main
 * thread to showData or showError. The subscription goes into subscriptions, which is shared with
 * BasePresenter.
 */
package si.peldero.facility.guests.details

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Space
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class GuestGeneralInfoPresenter(facilityApi: FacilityApi, private val firestoreService: FacilityFirestoreService,
                                sharedPreferences: SharedPreferences) : BasePresenter<GeneralGuestInfoContract.View>(facilityApi, sharedPreferences) {

    /**
     * mvpView may be null when a result arrives, and then the result or error is dropped.
     */
    fun getGuestInfo(guestId: Long) {
        subscriptions.add(
            Observable.combineLatest(firestoreService.spacesListBehaviourRelay.take(1), firestoreService.reservationsObservable, BiFunction { spaces: List<Space>, reservations: List<Reservation> ->

                val filteredByGuest = reservations.filter {r -> r.guests.any { g -> g.id == guestId }}

                // Only reservations that are checked in, due in or due out are kept, so a guest
                // with only other statuses gets an empty map.
                val filteredByStatus =
                    filteredByGuest.filter { it.status == ReservationStatus.CHECKED_IN.id
                        || it.status == ReservationStatus.DUE_IN.id || it.status == ReservationStatus.DUE_OUT.id
                    }

                // Each reservation becomes its own key, and its value is every space whose id
                // equals id_space. A reservation with no matching space maps to an empty list.
                // Equal reservations collapse to a single key.
                val map = filteredByStatus.associateBy(
                    keySelector = { reservation -> reservation },
                    valueTransform = {  reservation -> spaces.filter { s -> reservation.id_space == s.id } }
                )

                map
            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ map ->
                    mvpView?.showData(map)
                }, { e -> mvpView?.showError(e)}))
    }

}
