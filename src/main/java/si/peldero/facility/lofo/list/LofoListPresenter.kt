/*
 * Shows a filtered list of LoFoModel items with their categories and guests, then keeps it current
 * from a stream of changes. getData zips three streams from firestoreService. It keeps the models
 * that match the list type and builds a guest lookup by id, then hands everything to the view.
 * Only after that first result does it start observeLofoItems, which adds, updates or removes
 * single rows. Both steps write to listOfDocumentIds, which getItem and changeLofoState read, so
 * those two return nothing for an id until it has been loaded or received as a change.
 */
package si.peldero.facility.lofo.list

import android.content.SharedPreferences

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers

import si.peldero.common.models.Guest
import si.peldero.common.models.LoFoCategories
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.LofoListType
import si.peldero.common.models.LofoState
import si.peldero.common.models.Reservation
import si.peldero.common.preferences.getUserId
import si.peldero.network.api.ChangeType
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class LofoListPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) :
    BasePresenter<LofoListContract.View>(facilityApi, sharedPreferences) {

    /**
     * Holds the models currently shown, keyed by documentReferenceId. A key's presence decides
     * whether a change becomes an update or an add, and whether a removal reaches the view.
     */
    private var listOfDocumentIds = mutableMapOf<String, LoFoModel>()

    /**
     * Keeps the running change subscription so a later call can dispose it first. Without this,
     * each zipped emission would stack another listener and apply every change more than once.
     */
    private var lofoChangesDisposable: Disposable? = null

    fun getData(listType: LofoListType) {

        subscriptions.add(
            Observable.zip(
                firestoreService.lofoListBehaviourRelay,
                firestoreService.lofoCategoriesListBehaviourRelay,
                firestoreService.reservationsObservable,
                Function3<List<LoFoModel>, List<LoFoCategories>, List<Reservation>, Triple<List<LoFoModel>, List<LoFoCategories>, Map<Long, Guest>>>
                { list, categories, reservations ->
                    val validList = list.filter { model ->
                        when {
                            // The filter also records each kept model in the map, so the initial
                            // rows are known before any change arrives.
                            model.matchesLofoItem(listType) -> {
                                listOfDocumentIds[model.documentReferenceId] = model
                                true
                            }
                            else -> false
                        }
                    }
                    // Flattens the guests of all reservations into one map by guest id.
                    // associateBy keeps the last guest for a repeated id, so two reservations both
                    // holding guest 5 leave the later one's entry.
                    val guestMap = reservations.flatMap { reservation ->
                        reservation.guests
                    }.associateBy { guest -> guest.id }
                    Triple(validList, categories, guestMap)
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it ->
                    mvpView?.showData(it.first, it.second, it.third)
                    // Change tracking starts only after the first snapshot is shown and uses that
                    // snapshot's guest map. A later zipped emission restarts it with a fresh map.
                    observeLofoItems(listType, it.third) }, { mvpView?.showError(it) })
        )
    }

    private fun observeLofoItems(listType: LofoListType, guestMap: Map<Long, Guest>) {

        // Stops any previous change subscription before a new one is added.
        lofoChangesDisposable?.dispose()
        subscriptions.add(
            firestoreService.lofoChangedBehaviourRelay
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ item ->
                    when (item.changeType) {
                        // Added and updated are handled alike. A matching model replaces an
                        // existing row if its id is already known, otherwise it is appended. A
                        // model that no longer matches, for example one now marked deleted, is
                        // dropped from the map and the view.
                        ChangeType.ITEM_ADDED, ChangeType.ITEM_UPDATED -> {

                            item.changedObject?.let { lofoModel ->
                                if (lofoModel.matchesLofoItem(listType)) {
                                    if (listOfDocumentIds.containsKey(item.documentReferenceId)) {
                                        listOfDocumentIds[item.documentReferenceId] = lofoModel
                                        // A null guestId gives a null key, so the row is drawn
                                        // without a guest.
                                        mvpView?.updateLofoItem(
                                            lofoModel,
                                            guestMap[lofoModel.guestId?.toLong()]
                                        )
                                    } else {
                                        listOfDocumentIds[item.documentReferenceId] = lofoModel
                                        mvpView?.addLofoItem(lofoModel, guestMap[lofoModel.guestId?.toLong()])
                                    }
                                } else {
                                    //Item is not anymore in a valid list, check if it exists in list and remove from list
                                    listOfDocumentIds.remove(item.documentReferenceId)?.let {
                                        mvpView?.removeLofoItem(
                                            it
                                        )
                                    }
                                }
                            }
                        }
                        // A removal for an id that was never shown finds nothing in the map and
                        // leaves the view untouched.
                        ChangeType.ITEM_REMOVED -> {
                            listOfDocumentIds.remove(item.documentReferenceId)?.let {
                                mvpView?.removeLofoItem(
                                    it
                                )
                            }
                        }
                    }

                }, { mvpView?.showError(it) }).also { lofoChangesDisposable = it }
        )
    }

    fun getItem(documentReferenceId: String): LoFoModel? {
        return listOfDocumentIds[documentReferenceId]
    }

    /**
     * Does nothing if the id is not in the map. Otherwise it passes the new state together with
     * the user id from shared preferences.
     */
    fun changeLofoState(documentReferenceId: String, state: LofoState) {
        getItem(documentReferenceId)?.updateState(state, sharedPreferences.getUserId())
    }

    /**
     * Check if item satisfies acquired list
     */
    private fun LoFoModel.matchesLofoItem(listType: LofoListType) : Boolean {
        //Item is deleted
        return when {
            // A non-null deleted marker excludes the model for every list type, including ALL.
            this.deleted != null -> {
                false
            }
            else -> {
                when (listType) {
                    LofoListType.ALL -> {
                        true
                    }
                    else -> {
                        // Compares the model's type with the list type's inner type. When
                        // listType.type is null, the right side is null.
                        this.type == listType.type?.type
                    }
                }
            }
        }
    }
}
