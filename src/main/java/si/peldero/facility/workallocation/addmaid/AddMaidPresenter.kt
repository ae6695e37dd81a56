/*
 * Loads the users eligible for duty on a space type and hands them to the view. The user groups
 * and users streams are zipped by emission order, the group list is ignored, and users are kept
 * only if they are active and their group id is in the settings group list chosen by space type.
 * Work runs on the io scheduler and results arrive on the main thread.
 */
package si.peldero.facility.workallocation.addmaid

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Settings
import si.peldero.common.models.SpacesType
import si.peldero.common.models.UserGroup
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import timber.log.Timber

class AddMaidPresenter(facilityApi: FacilityApi, private val firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences)
    : BasePresenter<AddMaidContract.View>(facilityApi, sharedPreferences) {

    fun loadUsers(spaceType: Int) {
        val subscription = Observable.zip(firestoreService.userGroupsObservable, firestoreService.usersObservable, BiFunction<List<UserGroup>, List<FlexUser>, List<FlexUser>> { _, users ->
            val groupForSpace = if (spaceType == SpacesType.Workday.type)  { Settings.groups_for_space_cleanups } else { Settings.groups_for_space_turndown }
            users.filter { it.isUserActive && Settings.getGroupIds(groupForSpace ?: "").toLongArray().contains(it.id_group) }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mvpView?.showData(it) }, { Timber.e(it, "Loading users failed") })
        subscriptions.add(subscription)
    }
}
