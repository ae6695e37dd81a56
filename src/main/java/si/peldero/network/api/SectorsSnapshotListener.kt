package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.utils.launchOn

/**
 * Listener for sectors collection snapshot result -> delegates work to a processor
 */
internal class SectorsSnapshotListener(
    private val service: FacilityFirestoreService
) :((QuerySnapshot) -> Unit) {
    /**
     * Hands the snapshot to a coroutine on the collection dispatcher and returns without waiting
     * for parsing.
     */
    override operator fun invoke(snapshot: QuerySnapshot) {
        launchOn(service.collectionGetDispatcher) { processSectorsSnapshot(service, snapshot) }
    }
}
