package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.utils.launchOn

/**
 * Listener for spaceConsumptions collection snapshot result -> delegates work to processor
 */
internal class SpaceConsumptionsSnapshotListener(
    private val service: FacilityFirestoreService
) : ((QuerySnapshot) -> Unit) {
    override operator fun invoke(snapshot: QuerySnapshot) {
        // Returns at once; parsing runs in a coroutine on the space consumption dispatcher.
        launchOn(service.spaceConsumptionObservableDispatcher) { processSpaceConsumptionsSnapshot(service, snapshot) }
    }
}
