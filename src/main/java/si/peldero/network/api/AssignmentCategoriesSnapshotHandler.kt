/*
 * Applies a Firestore query snapshot of assignment categories to the service's in-memory map,
 * working on the service's collection dispatcher. The service supplies the latest changes and
 * classifies each one as added, updated or removed, and each is applied by document reference id.
 * The full value list is then pushed to assignmentCategoriesObservable. Finally observeAssignments
 * is started on the main context, so assignments are observed only after the categories are in
 * place.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.AssignmentCodeCategories
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class AssignmentCategoriesSnapshotHandler(private val service: FacilityFirestoreService) :
    (QuerySnapshot) -> Unit {

    override fun invoke(querySnapshot: QuerySnapshot) {

        service.collectionGetDispatcher.launchOn {
            val timerStart = System.currentTimeMillis()

            // Copied before any change is applied, so these keys reflect the map as it stood when
            // this snapshot arrived, not entries added below.
            val oldKeys = service.assignmentCategoriesMap.keys.toList()
            val changes = service.getLatestChanges(querySnapshot)
            val mapped = mutableListOf<Any>()

            val assigned = oldKeys.toMutableList()

            changes.forEach {
                try {
                    // A null classification means the change is skipped and leaves the map
                    // unchanged.
                    when (service.toChangeType(it, assigned, true)) {
                        ChangeType.ITEM_ADDED -> {
                            val item = AssignmentCodeCategories(it.document.data)
                            item.documentReference = it.document.reference
                            item.documentReferenceId = it.document.reference.id
                            // documentId is the String hash of the document id widened to Long, so
                            // it keeps the hash's sign and can be negative.
                            item.documentId = it.document.id.hashCode().toLong()
                            service.assignmentCategoriesMap[item.documentReferenceId] = item
                        }
                        ChangeType.ITEM_UPDATED -> {
                            // Reuses the cached instance through parseData when the id is known;
                            // otherwise, or if that yields null, a fresh object is built from the
                            // data.
                            val item =
                                service.assignmentCategoriesMap[it.document.reference.id]?.parseData(
                                    it.document.data
                                ) as AssignmentCodeCategories?
                                    ?: AssignmentCodeCategories(it.document.data)
                            item.documentReference = it.document.reference
                            item.documentReferenceId = it.document.reference.id
                            item.documentId = it.document.id.hashCode().toLong()
                            service.assignmentCategoriesMap[item.documentReferenceId] = item
                        }
                        ChangeType.ITEM_REMOVED -> {
                            service.assignmentCategoriesMap.remove(it.document.reference.id)
                        }
                        null -> {
                        }
                    }
                } catch (e: Exception) {
                    // Rethrowing ends the loop, so later changes in this snapshot are not applied
                    // and nothing is published.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${it.document.id}", e)
                }
            }

            //publish to observer subject
            service.assignmentCategoriesObservable.accept(service.assignmentCategoriesMap.values.toList())

            Timber.d("firestoreService getAssignmentCategories - done [size: ${service.assignmentCategoriesMap.size}; duration: ${System.currentTimeMillis() - timerStart} ms]")
            // Runs only after the map has been updated and published, so observeAssignments starts
            // with the categories already stored.
            withMainContext {
                service.observeAssignments()
            }
        }
    }

}
