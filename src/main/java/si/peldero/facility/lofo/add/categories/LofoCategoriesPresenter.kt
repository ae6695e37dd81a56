/*
 * Feeds the category view from the service's category relay. loadCategories subscribes on the
 * computation scheduler and delivers on the main thread, passing each emitted list to the view.
 * The subscription is kept in subscriptions.
 */
package si.peldero.facility.lofo.add.categories

import android.content.SharedPreferences
import android.os.Bundle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class LofoCategoriesPresenter(
    facilityApi: FacilityApi,
    private val service: FacilityFirestoreService,
    sharedPreferences: SharedPreferences,
) : BasePresenter<LofoCategoriesContract.View>(facilityApi, sharedPreferences) {

    fun loadCategories(savedInstanceState: Bundle?) {
        subscriptions.add(
            service.lofoCategoriesListBehaviourRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The same savedInstanceState is passed with every emission, not only the
                    // first. Delivery is skipped whenever mvpView is null.
                    mvpView?.showData(it, savedInstanceState)
                }
        )
    }
}
