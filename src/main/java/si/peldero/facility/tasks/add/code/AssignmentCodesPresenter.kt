/*
 * Subscribes to the service's code stream and narrows each emitted list to one assignment type. It
 * then delivers the result to the attached view.
 */
package si.peldero.facility.tasks.add.code

import android.content.SharedPreferences
import android.os.Bundle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.AssignmentType
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import timber.log.Timber

class AssignmentCodesPresenter(
        facilityApi: FacilityApi,
        private val service: FacilityFirestoreService,
        sharedPreferences: SharedPreferences
) : BasePresenter<AssignmentCodesContract.View>(facilityApi, sharedPreferences) {

    /**
     * Every emission reaches the view again. The filter runs on the main thread because map comes
     * after observeOn. Errors are only logged, so the view gets nothing, and results arriving
     * after detach are dropped through mvpView?.
     */
    fun loadCodes(savedInstanceState: Bundle?, assignmentType: AssignmentType) {
        subscriptions.add(
                service.assignmentCategoriesCodes
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(AssignmentCodesPresenterLoadCodesObservable(assignmentType))
                        .subscribe(
                                { codes -> mvpView?.showData(codes, savedInstanceState) },
                                { error -> Timber.e(error, "Failed to load codes") }
                        )
        )
    }
}
