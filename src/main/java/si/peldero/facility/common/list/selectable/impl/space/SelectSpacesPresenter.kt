/*
 * Loads the spaces list once from the Firestore service, keys it by space id and passes the map to
 * the view on the main thread, along with any saved instance state the caller gives.
 */
package si.peldero.facility.common.list.selectable.impl.space

import android.content.SharedPreferences
import android.os.Bundle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class SelectSpacesPresenter (
    facilityApi: FacilityApi,
    private val service: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) : BasePresenter<SelectSpacesContract.View>(facilityApi, sharedPreferences) {

    fun loadSpaces(savedInstanceState: Bundle?) {
        subscriptions.add(
            service.spacesListBehaviourRelay.take(1)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map { list -> list.associateBy{ it.id } }
                .subscribe { mvpView?.showData(it, savedInstanceState) }
        )
    }

}
