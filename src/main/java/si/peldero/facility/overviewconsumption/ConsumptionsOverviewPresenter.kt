/*
 * Builds, for each space, sorted totals of consumption items that belong to one addon type, and
 * passes the resulting map to the view. It combines three Firestore streams: the addon item
 * catalogue and the spaces list are each taken once, while space consumptions stay live. Because
 * of that, only a change in consumptions produces a new map. The work runs on the io scheduler and
 * results arrive on the main thread. The subscription is added to subscriptions so the base
 * presenter can hold it.
 */
package si.peldero.facility.overviewconsumption

import android.content.SharedPreferences

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers

import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.facility.util.mapAddonItemsToConsumption
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class ConsumptionsOverviewPresenter constructor(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) : BasePresenter<ConsumptionsOverviewContract.View>(facilityApi, sharedPreferences) {

    /**
     * Orders items by highest quantity first, then by name ascending on ties; e.g. (B,3), (A,3),
     * (C,5) sorts to C, A, B.
     */
    internal val sortComparator =
        compareByDescending<SpaceConsumption.Model> { it.quantity }.thenBy { it.name }

    fun loadConsumptions(addonType: AddonType, languageId: String) {
        val subscription = Observable.combineLatest(
            firestoreService.consumptionAddonItemsObservable.take(1),
            firestoreService.spaceConsumptionsListBehaviourRelay,
            firestoreService.spacesListBehaviourRelay.take(1),
            Function3<List<ConsumptionAddonItem>, List<SpaceConsumption>, List<Space>, Map<Space, List<SpaceConsumption.Model>>> { u1, u2, u3 ->
                u3.mapIndexed { _, space ->
                    val consumption = mutableMapOf<Any, SpaceConsumption.Model>()
                    // Only records for this space and the requested addon type count, so a space
                    // with no matches still appears in the map with an empty list.
                    u2.filter {
                        it.spaceId == space.id && it.addonId == addonType.id
                    }.forEach { u ->
                        u.mapAddonItemsToConsumption(
                            u1,
                            languageId
                        ).forEach {
                            // Items sharing an id across several records are merged by adding into
                            // the quantity of the first model seen for that id, which is changed
                            // in place; e.g. quantities 2 then 3 leave one entry with 5.
                            if (consumption.containsKey(it.id)) {
                                consumption[it.id]?.quantity = consumption[it.id]?.quantity?.plus(it.quantity) ?: 0
                            } else {
                                consumption[it.id] = it
                            }
                        }
                    }
                    // The map's insertion order is discarded here, so the list order comes only
                    // from sortComparator.
                    space to consumption.values.sortedWith(sortComparator)
                }.toMap()
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ consumptions ->
                mvpView?.showData(consumptions)
            }, { t ->
                mvpView?.showError(t)
            })

        subscriptions.add(subscription)
    }
}
