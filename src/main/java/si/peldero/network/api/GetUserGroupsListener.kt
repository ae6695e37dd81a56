/*
 * Keeps the service's user-group map in step with a Firestore query snapshot and republishes it.
 * Each snapshot is handled on the service's defaultUserObservableDispatcher. There its latest
 * document changes are classified against the keys already held. Each change is then applied to
 * userGroupsMap, keyed by document reference id, as an insert, a re-parse or a removal. The full
 * list is pushed to userGroupsObservable, and only after that is getFacilities called, so groups
 * are in place before facilities are fetched.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.UserGroup
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

/**
 * get user groups
 */
internal class GetUserGroupsListener(private val service: FacilityFirestoreService) : (QuerySnapshot) -> Unit {
    override fun invoke(querySnapshot: QuerySnapshot) {
        service.defaultUserObservableDispatcher.launchOn {
            val startTime = System.currentTimeMillis()
            // The keys are copied before any change is applied, so toChangeType receives the set
            // of locally known documents as it stood when the snapshot arrived.
            val localDocuments = service.userGroupsMap.keys.toMutableList()
            val changes = service.getLatestChanges(querySnapshot)
            changes.forEach { dc ->
                try {
                    val changeType = with(service) { dc.toChangeType(localDocuments, true) }
                    if (changeType != null) {
                        when (changeType) {
                            si.peldero.network.api.ChangeType.ITEM_ADDED -> {
                                val item = UserGroup(dc.document.data)
                                item.documentReference = dc.document.reference
                                item.documentReferenceId = dc.document.reference.id
                                // The numeric id is the hash of the string id; for example, the id
                                // "abc" gives 96354.
                                item.documentId = dc.document.id.hashCode().toLong()
                                service.userGroupsMap[item.documentReferenceId] = item
                            }
                            si.peldero.network.api.ChangeType.ITEM_UPDATED -> {
                                // A group already held is refreshed through parseData, and an
                                // unknown one is built from scratch. The reference fields are set
                                // again in both cases.
                                val item = (service.userGroupsMap[dc.document.reference.id]?.parseData(dc.document.data) ?: UserGroup(dc.document.data)).apply {
                                    documentReference = dc.document.reference
                                    documentReferenceId = dc.document.reference.id
                                    documentId = dc.document.id.hashCode().toLong()
                                }
                                service.userGroupsMap[item.documentReferenceId] = item
                            }
                            si.peldero.network.api.ChangeType.ITEM_REMOVED -> {
                                service.userGroupsMap.remove(dc.document.reference.id)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Throwing here ends the forEach. The remaining changes, the publish and
                    // getFacilities are then skipped for this snapshot, while changes already
                    // applied stay in the map.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${dc.document.id}", e)
                }
            }

            // Publishes once per snapshot, after every change has been applied, as a list copy of
            // the map's values.
            service.userGroupsObservable.accept(service.userGroupsMap.values.toList())
            val endTime = System.currentTimeMillis()
            Timber.d("firestoreService getUserGroups - done [size: ${service.userGroupsMap.size}; duration: ${endTime - startTime} ms]")

            // Chains the next load through withMainContext, and does so on every snapshot, not
            // only the first.
            withMainContext {
                service.getFacilities()
            }
        }
    }
}
