/*
 * Keeps the transformer's assignment consumption cache in step with a stream of changed
 * consumption documents, and rebuilds the data items of the assignments each document names. Every
 * accepted change runs inside launchOn on the transformer's observableDispatcher. Added and
 * updated documents are stored by id and removed ones are dropped. Then each matching entry of
 * assignmentMap is rebuilt through updateDataItem, written back, and reported as one batch on
 * batchChangesRelay, followed by a full snapshot on dataRelay.
 */
package si.peldero.facility.tasks

import io.reactivex.functions.Consumer
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.utils.launchOn
import si.peldero.facility.tasks.AssignmentContract.AssignmentDataChange
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObject

internal class AssignmentConsumptionChangeConsumer(private val transformer: AssignmentTransformer): Consumer<ChangedObject<AssignmentConsumption>> {

    /**
     * A change with a null changedObject, or a change type other than added, updated or removed,
     * leaves all state untouched and emits nothing.
     */
    override fun accept(changedDocument: ChangedObject<AssignmentConsumption>) {
        launchOn(transformer.observableDispatcher) {
            changedDocument.changedObject?.let { ac ->
                when(changedDocument.changeType) {
                    ChangeType.ITEM_ADDED -> {
                        // The cache is written before the refresh below, so each rebuilt item is
                        // derived after the cache already holds this document.
                        transformer.assignmentConsumptionMapping[ac.id] = ac
                        val uniqueChangeList = mutableListOf<AssignmentDataChange>()
                        // Matching is by assignment id over every map value, while the map key is
                        // the document reference id. For example, assignmentIds [7] with two
                        // entries whose first.id is 7, under keys x and y, yields two ITEM_UPDATED
                        // changes in one batch. An id with no entry adds nothing.
                        ac.assignmentIds.forEach { id ->
                            transformer.assignmentMap
                                .values
                                .filter { it.first.id == id }
                                .forEach { currentItem ->
                                    val key = currentItem.first.documentReference.id
                                    // filter returns a new list, so replacing entries in
                                    // assignmentMap inside this loop does not touch the collection
                                    // being iterated.
                                    val dataItem = transformer.updateDataItem(
                                        currentItem.second,
                                        currentItem.first,
                                    )
                                    uniqueChangeList.add(
                                        AssignmentDataChange(ChangeType.ITEM_UPDATED, key, currentItem.first, dataItem)
                                    )
                                    transformer.assignmentMap[key] = Pair(currentItem.first, dataItem)
                            }
                        }
                        // An empty batch is not sent, but the snapshot below is sent on every
                        // accepted change, even when no assignment matched.
                        if (uniqueChangeList.isNotEmpty()) {
                            transformer.batchChangesRelay.accept(uniqueChangeList)
                        }
                        // toMap copies the map, so subscribers get a snapshot that later writes to
                        // assignmentMap do not alter.
                        transformer.dataRelay.accept(transformer.assignmentMap.toMap())
                    }
                    // Does the same as the added branch: the stored document is replaced and the
                    // named assignments are rebuilt and reported.
                    ChangeType.ITEM_UPDATED -> {
                        transformer.assignmentConsumptionMapping[ac.id] = ac
                        val uniqueChangeList = mutableListOf<AssignmentDataChange>()
                        ac.assignmentIds.forEach { id ->
                            transformer.assignmentMap
                                .values
                                .filter { it.first.id == id }
                                .forEach { currentItem ->
                                    val key = currentItem.first.documentReference.id
                                    val dataItem = transformer.updateDataItem(
                                        currentItem.second,
                                        currentItem.first,
                                    )
                                    uniqueChangeList.add(
                                        AssignmentDataChange(ChangeType.ITEM_UPDATED, key, currentItem.first, dataItem)
                                    )
                                    transformer.assignmentMap[key] = Pair(currentItem.first, dataItem)
                                }
                        }
                        if (uniqueChangeList.isNotEmpty()) {
                            transformer.batchChangesRelay.accept(uniqueChangeList)
                        }
                        transformer.dataRelay.accept(transformer.assignmentMap.toMap())
                    }
                    ChangeType.ITEM_REMOVED -> {
                        // The document leaves the cache first, and then its assignments are
                        // rebuilt without it. They are reported as ITEM_UPDATED, not removed,
                        // because the assignments themselves stay in the map.
                        transformer.assignmentConsumptionMapping.remove(ac.id)
                        val uniqueChangeList = mutableListOf<AssignmentDataChange>()
                        ac.assignmentIds.forEach { id ->
                            transformer.assignmentMap
                                .values
                                .filter { it.first.id == id }
                                .forEach { currentItem ->
                                    val key = currentItem.first.documentReference.id
                                    val dataItem = transformer.updateDataItem(
                                        currentItem.second,
                                        currentItem.first,
                                    )
                                    uniqueChangeList.add(
                                        AssignmentDataChange(ChangeType.ITEM_UPDATED, key, currentItem.first, dataItem)
                                    )
                                    transformer.assignmentMap[key] = Pair(currentItem.first, dataItem)
                                }
                        }
                        if (uniqueChangeList.isNotEmpty()) {
                            transformer.batchChangesRelay.accept(uniqueChangeList)
                        }
                        transformer.dataRelay.accept(transformer.assignmentMap.toMap())
                    }
                    else -> {}
                }
            }
        }
    }
}
