/*
 * Builds the grouped user list for a user-selection screen from the Firestore user-group and user
 * streams. loadUsers pairs the two streams with zip and combines them on a computation thread. The
 * combiner drops unwanted users and decides which groups, and which members of them, to show. It
 * returns a map sorted by group id. The main thread passes that map to the view together with the
 * saved instance state, and errors are only logged.
 */
package si.peldero.facility.common.list.selectable.impl.user

import android.content.SharedPreferences
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.FlexUser
import si.peldero.common.models.UserGroup
import si.peldero.common.preferences.getUserId
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import java.util.SortedMap
import timber.log.Timber

class SelectUsersPresenter(
    facilityApi: FacilityApi,
    private val service: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) : BasePresenter<SelectUsersContract.View>(facilityApi, sharedPreferences) {

    fun loadUsers(visibleUserGroups: List<Long>?, shouldSeeSelf: Boolean, ignoredUsers: List<Long>?, ignoredUserGroups: List<Long>?, savedInstanceState: Bundle?) {

        val disposable = Observable.zip(
            service.userGroupsObservable,
            service.usersObservable,
            BiFunction<List<UserGroup>, List<FlexUser>, SortedMap<UserGroup, List<FlexUser>>>{userGroups, users ->
                val userId = sharedPreferences.getUserId()
                // The signed-in user must be in the list; if not, first throws and the error
                // callback logs the failure instead of showing data.
                val self = users.first { it.id == userId }

                // Inactive users and users that are ignored by id or by group get a null key, and
                // that bucket is dropped by the null check below.
                users.groupBy { user ->
                    if (!user.isUserActive || ignoredUsers?.contains(user.id) == true || ignoredUserGroups?.contains(user.id_group) == true) {
                        null
                    } else {
                        user.id_group
                    }
                }.mapNotNull { group ->
                    val userGroupId = group.key ?: return@mapNotNull null

                    val userGroup = userGroups.find { it.id == userGroupId } ?: return@mapNotNull null

                    // The cases are checked in order: with no visible-group filter every group is
                    // shown, a listed group shows all its members including self, and otherwise
                    // only the user's own group is kept, reduced to the user alone.
                    val userGroupEntry = when {
                        visibleUserGroups == null -> {
                            val filteredUsers = if (shouldSeeSelf) {
                                group.value
                            } else {
                                // Removes the signed-in user only when no visible-group filter is
                                // given; listed groups below keep self regardless of
                                // shouldSeeSelf.
                                group.value.filter { it.id != self.id }
                            }

                            userGroup to filteredUsers.sortedBy { it.id }
                        }
                        visibleUserGroups.contains(userGroup.id) -> {
                            userGroup to group.value.sortedBy { it.id }
                        }
                        shouldSeeSelf -> {
                            val resUserGroupIdId = userGroup.id ?: return@mapNotNull null

                            if (resUserGroupIdId == self.id_group) {
                                userGroup to listOf(self)
                            } else {
                                return@mapNotNull null
                            }

                        }
                        else -> {
                            return@mapNotNull null
                        }
                    }

                    // Groups left with no members are dropped, for example a group whose only
                    // member is self when shouldSeeSelf is false.
                    if (userGroupEntry.second.isEmpty()) null else userGroupEntry
                }.toMap().toSortedMap(Comparator { first, second -> first.id?.compareTo(second?.id ?: -1L) ?: -1 })
            }
        )
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ t ->
                mvpView?.showData(t, savedInstanceState)
            }, { error ->
                Timber.e(error, "Failed to load users")
            })

        // The disposable is kept in the presenter's subscriptions together with its other
        // subscriptions.
        subscriptions.add(disposable)
    }
}
