/*
 * Applies a Firestore query snapshot of assignment codes to the service's assignmentCodesMap on
 * collectionGetDispatcher, keyed by document reference id. The service yields the latest changes
 * and classifies each one. Added and updated entries get their reference, reference id and a Long
 * id derived from the document id, while removed ones are dropped. The resulting values are
 * published to assignmentCategoriesCodes, and then getAssignmentCategories is called on the main
 * context.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class AssignmentCodesSnapshotHandler(private val service: FacilityFirestoreService) :
    (QuerySnapshot) -> Unit {

    override fun invoke(querySnapshot: QuerySnapshot) {


        service.collectionGetDispatcher.launchOn {
            val timerStart = System.currentTimeMillis()
            // Keys are captured before changes are applied, and toChangeType receives a mutable
            // copy, not the map's live key set.
            val oldKeys = service.assignmentCodesMap.keys.toList()
            val changes = service.getLatestChanges(querySnapshot)
            val mapped = mutableListOf<Any>()

            val assigned = oldKeys.toMutableList()

            changes.forEach {
                try {
                    when (service.toChangeType(it, assigned, true)) {
                        ChangeType.ITEM_ADDED -> {
                            val item = AssignmentCodes(it.document.data)
                            item.documentReference = it.document.reference
                            item.documentReferenceId = it.document.reference.id
                            item.documentId = it.document.id.hashCode().toLong()
                            service.assignmentCodesMap[item.documentReferenceId] = item
                        }
                        ChangeType.ITEM_UPDATED -> {
                            // If the code is not cached yet, the elvis falls back to a new
                            // AssignmentCodes, so an update for an unknown id acts like an add.
                            val item =
                                service.assignmentCodesMap[it.document.reference.id]?.parseData(it.document.data) as AssignmentCodes?
                                    ?: AssignmentCodes(it.document.data)
                            // Reference fields are set again even on reuse, because parseData
                            // receives only the document data.
                            item.documentReference = it.document.reference
                            item.documentReferenceId = it.document.reference.id
                            item.documentId = it.document.id.hashCode().toLong()
                            service.assignmentCodesMap[item.documentReferenceId] = item
                        }
                        ChangeType.ITEM_REMOVED -> {
                            service.assignmentCodesMap.remove(it.document.reference.id)
                        }
                        null -> {
                        }
                    }
                } catch (e: Exception) {
                    // Wraps the failure with the facility and document id; the block stops here,
                    // so the relay keeps its previous list.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${it.document.id}", e)
                }
            }

            //publish to observer subject
            service.assignmentCategoriesCodes.accept(service.assignmentCodesMap.values.toList())

            Timber.d("firestoreService getAssignmentCodes - done [size: ${service.assignmentCodesMap.size}; duration: ${System.currentTimeMillis() - timerStart} ms]")
            // Categories are requested only after the codes have been stored and published.
            withMainContext {
                service.getAssignmentCategories()
            }
        }
    }

}
