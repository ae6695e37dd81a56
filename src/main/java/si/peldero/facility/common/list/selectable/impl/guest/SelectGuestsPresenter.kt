/*
 * Fetches the current reservations once from the Firestore service, optionally narrows them to one
 * space, and passes the list to the attached view together with the caller's saved instance state.
 */
package si.peldero.facility.common.list.selectable.impl.guest

import android.content.SharedPreferences
import android.os.Bundle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import timber.log.Timber

class SelectGuestsPresenter(
    facilityApi: FacilityApi,
    private val service: FacilityFirestoreService,
    sharedPreferences: SharedPreferences,
) : BasePresenter<SelectGuestsContract.View>(facilityApi, sharedPreferences) {

    /**
     * Because of take(1), later changes to the reservations stream are ignored until this is
     * called again. The space filter runs on the main thread because it comes after observeOn. If
     * no view is attached when the result arrives, it is dropped. Errors are only logged.
     */
    fun loadReservations(spaceId: Long?, savedInstanceState: Bundle?) {
        service.reservationsObservable
            .take(1L)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .map { list ->
                // Only keep reservations of the given space, if one is set
                if (spaceId != null) { list.filter { it.id_space == spaceId } } else { list }
            }
            .subscribe(
                { list -> mvpView?.showData(list, savedInstanceState) },
                { Timber.e(it, "Loading reservations failed") }
            ).also { subscriptions.add(it) }
    }
}
