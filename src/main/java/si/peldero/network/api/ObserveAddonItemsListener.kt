/*
 * Keeps the service's consumption add-on item map in step with a Firestore query snapshot and
 * reports both the whole set and each single change. On addonItemsObservableDispatcher, the latest
 * changes are classified against the keys already held and applied to addonItemsMap by document
 * reference id. Each applied change is also recorded as a ChangedObjectReference carrying its
 * type, the item and the source document. The full list is published first, and then each change
 * reference in the order received. The first snapshot handled while observingAddonItems is false
 * also starts getSpaceConsumptions.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

/**
 * observe addon items
 */
internal class ObserveAddonItemsListener(private val service: FacilityFirestoreService) : (QuerySnapshot) -> Unit {
    override fun invoke(querySnapshot: QuerySnapshot) {
        service.addonItemsObservableDispatcher.launchOn {
            val startTime = System.currentTimeMillis()
            // This copy of the keys is taken before any change is applied and is handed to
            // toChangeType as the set of documents known locally.
            val localDocuments = service.addonItemsMap.keys.toMutableList()
            val changes = service.getLatestChanges(querySnapshot)
            // Collected here and emitted only after the full list has been published, one emission
            // per applied change.
            val refs = mutableListOf<ChangedObjectReference<ConsumptionAddonItem>>()
            changes.forEach { dc ->
                try {
                    val changeType = with(service) { dc.toChangeType(localDocuments, true) }
                    if (changeType != null) {
                        when (changeType) {
                            si.peldero.network.api.ChangeType.ITEM_ADDED -> {
                                val item = ConsumptionAddonItem(dc.document.data)
                                item.documentReference = dc.document.reference
                                item.documentReferenceId = dc.document.reference.id
                                // The numeric id is the hash of the string id; for example, "abc"
                                // gives 96354.
                                item.documentId = dc.document.id.hashCode().toLong()
                                service.addonItemsMap[item.documentReferenceId] = item
                                refs.add(ChangedObjectReference(item.documentReferenceId, si.peldero.network.api.ChangeType.ITEM_ADDED, item, dc.document))
                            }
                            si.peldero.network.api.ChangeType.ITEM_UPDATED -> {
                                // An existing item is refreshed through parseData, and otherwise a
                                // new one is built. The reference fields are reset in both cases.
                                val item = (service.addonItemsMap[dc.document.reference.id]?.parseData(dc.document.data) ?: ConsumptionAddonItem(dc.document.data)).apply {
                                    documentReference = dc.document.reference
                                    documentReferenceId = dc.document.reference.id
                                    documentId = dc.document.id.hashCode().toLong()
                                }
                                service.addonItemsMap[item.documentReferenceId] = item
                                refs.add(ChangedObjectReference(item.documentReferenceId, si.peldero.network.api.ChangeType.ITEM_UPDATED, item, dc.document))
                            }
                            si.peldero.network.api.ChangeType.ITEM_REMOVED -> {
                                // A removal is reported even when the item was not known locally
                                val item = service.addonItemsMap.remove(dc.document.reference.id)
                                // When no local item existed, the reference carries a null item
                                // and falls back to the document's own reference id.
                                refs.add(ChangedObjectReference(item?.documentReferenceId ?: dc.document.reference.id, si.peldero.network.api.ChangeType.ITEM_REMOVED, item, dc.document))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Throwing stops the loop. No list, change references or getSpaceConsumptions
                    // follow for this snapshot, and changes already applied remain in the map.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${dc.document.id}", e)
                }
            }

            // Because the list goes out first, it already reflects every change in this snapshot
            // by the time the per-change events are emitted.
            service.consumptionAddonItemsObservable.accept(service.addonItemsMap.values.toList())
            refs.forEach { item -> service.consumptionAddonItemChangedBehaviorRelay.accept(item) }
            val endTime = System.currentTimeMillis()
            Timber.d("firestoreService observeAddonItems - done [size: ${service.addonItemsMap.size}; changes: ${refs.size}; duration: ${endTime - startTime} ms]")

            // The flag is set before launching, so later snapshots skip getSpaceConsumptions
            // unless the flag is set back to false elsewhere.
            if (service.observingAddonItems == false) {
                service.observingAddonItems = true
                withMainContext {
                    service.getSpaceConsumptions()
                }
            }
        }
    }
}
