/*
 * Loads the reservations of one guest together with the spaces they are booked in, and passes them
 * to the view. Each time the sector relay emits, a one-shot combine runs over spaces,
 * reservations, realm, assignments and users. It attaches reservations and assignments to each
 * space and keeps only the reservations that list the guest. The subscriber then keeps the spaces
 * that are visible for the given type and maps each reservation to its matching spaces. Work runs
 * on the io scheduler and results arrive on the main thread.
 */
package si.peldero.facility.guests.details

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.Assignment
import si.peldero.common.models.FlexRealm
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class GuestSpacesPresenter(facilityApi: FacilityApi,
                                private val firestoreService: FacilityFirestoreService,
                                sharedPreferences: SharedPreferences) : BasePresenter<GuestSpacesContract.View>(facilityApi, sharedPreferences) {

    /**
     * Set to true once data has been delivered to the view.
     */
    private var isAlreadyLoaded : Boolean = false

    /**
     * Holds the latest sector list and is replaced on every relay emission.
     */
    private var sectorList: List<Sector> = emptyList()

    /**
     * Replaced with a mutable copy of the newest assignments each time the combine runs.
     */
    var assignmentsList: MutableList<Assignment>? = mutableListOf()

    /**
     * Null until the first combine runs; after that it holds a mutable copy of all reservations,
     * not only the guest's.
     */
    var reservations: MutableList<Reservation>? = null

    /**
     * This method combines reservations with spaces and shows them.
     */
    fun loadReservationsAndSpaces(spacesType: SpacesType,
                                  userId: Long,
                                  languageId: String,
                                  guestId: Long) {

        var loadedSector = false

        // flatMap does not cancel the combine started by an earlier sector list, so a combine
        // already in progress still reaches the subscriber.
        val subscription = firestoreService.sectorListBehaviourRelay
                .flatMap { sectors ->
                    this.sectorList = sectors

                    loadedSector = false


                    // take(1) on each source makes the combine emit once, after all five sources
                    // have a value, and then complete; later changes are picked up only when
                    // sectors emit again.
                    val triple3 = Observable.combineLatest(
                            firestoreService.spacesListBehaviourRelay.take(1),
                            firestoreService.reservationsObservable.take(1),
                            firestoreService.realmObservable.take(1),
                            firestoreService.assignmentsObservable.take(1),
                            firestoreService.usersObservable.take(1),
                            Function5<List<Space>, List<Reservation>, FlexRealm, List<Assignment>, List<FlexUser>,
                                    Triple<List<Space>, List<FlexUser>, List<Reservation>>> { origSpaces, reservations, realm, assignments, flexUsers ->
                                this.reservations = reservations.toMutableList()
                                this.assignmentsList = assignments.toMutableList()
                                for (space in origSpaces) {
                                    // Each space gets only the reservations whose id_space equals
                                    // its id; for example, reservations in spaces 4, 4 and 7 give
                                    // space 4 two entries and space 7 one.
                                    val reservationListBySpace = reservations.filter { reservation ->
                                        reservation.id_space == space.id
                                    }

                                    space.setReservations(reservationListBySpace)
                                    // Every space receives the full, unfiltered assignments list.
                                    space.setSpaceAssignments(assignments)
                                }

                                val guestReservations = mutableListOf<Reservation>()

                                // A reservation is kept if any of its guests has guestId, so a
                                // shared booking appears for each guest in it.
                                for (reservation in reservations) {
                                    val guestsIds = reservation.guests.map { it.id }

                                    if(guestsIds.contains(guestId)){
                                        guestReservations.add(reservation)
                                    }
                                }

                                Triple(origSpaces, flexUsers, guestReservations)
                            }
                    )

                    triple3
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (origSpaces, assignments, reservationsList) ->

                    var spaces = origSpaces.filter {
                        it.isCleanupVisibleToUser(spacesType)
                    }


                    // The value for each reservation lists the visible spaces whose id equals its
                    // id_space, and is empty if that space was filtered out; toMap keeps the last
                    // pair when keys are equal.
                    var reservationsSpaces = reservationsList.map { reservation ->
                        Pair(reservation, spaces.filter{ space -> space.id == reservation.id_space})
                    }.toMap()

                    isAlreadyLoaded = true

                    // The second element of the Triple, the users list, is passed as the second
                    // argument.
                    mvpView?.showData(reservationsSpaces, assignments)
                }, {
                    // An error from the relay or the combine ends this subscription, and it is not
                    // resubscribed here.
                    mvpView?.showError(it)
                })

        subscriptions.add(subscription)
    }

}
