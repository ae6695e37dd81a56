/*
 * Keeps the facility service's spacesMap in step with a Firestore query on spaces, working on
 * spaceObservableDispatcher. Each change from getLatestChanges is given a change type, and the
 * cached Space is then built new, re-parsed or removed, keyed by document reference id. After the
 * loop, the full list goes to its relay first, then the batch of changes, then each single change.
 * The first run that completes sets observingSpaces and calls getReservations on the main context,
 * and only runs started after that collect changes.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.Space
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class SpaceSnapshotListener(
	private val facilityService: FacilityFirestoreService,
) : (QuerySnapshot) -> Unit {

	override fun invoke(snapshot: QuerySnapshot) {
		with(facilityService) {
			spaceObservableDispatcher.launchOn {
				val m = System.currentTimeMillis()
				// Read once before the loop, so the whole snapshot is handled with the same value
				// even though observingSpaces is set to true at the end of the first run.
				val isObservingAccessScopes = observingSpaces

				val dcList = mutableListOf<ChangedObjectReference<Space>>()
				// A separate copy of the keys as they stood before this snapshot, so the map
				// writes below do not alter what toChangeType is given.
				val modifiedItemsIds = spacesMap.keys.toMutableList()

				getLatestChanges(snapshot).forEach { dc ->
					try {
						val changeType = dc
							.toChangeType(modifiedItemsIds, true)
							?: return@forEach

						val model = when (changeType) {
							ChangeType.ITEM_ADDED -> {
								val document = dc.document
								val dataMap = document.data
								val spaceModel = Space(dataMap).also {
									it.documentReference = document.reference
									it.documentReferenceId = document.reference.id
									it.documentId = document.id.hashCode().toLong()
								}

								if (observingSpaces) {
									Timber.i("FS obsSpaces - onAdded: ${spaceModel.id} name: ${spaceModel.lang_title["1"]} calculated state: ${spaceModel.calculatedStatus}, cleaningstate: ${spaceModel.getCleannessType()?.name}")
								}
								if (writeSpaceLogs) {
									Timber.i("$LOGS_DATA_TAG SPACES: space added: $spaceModel")
								}

								spaceModel.also {
									spacesMap[it.documentReferenceId] = it
								}
							}
							ChangeType.ITEM_UPDATED -> {
								val document = dc.document
								val entryId = document.reference.id
								val dataMap = document.data
								// Updates the cached instance through parseData when one exists,
								// otherwise builds a new Space; if the cast fails, the
								// ClassCastException is wrapped by the catch below.
								val spaceModel = (spacesMap[entryId]
									?.parseData(dataMap)
									?: Space(dataMap)) as Space
								spaceModel.also {
									it.documentReference = document.reference
									it.documentReferenceId = document.reference.id
									it.documentId = document.id.hashCode().toLong()
								}

								if (observingSpaces) {
									Timber.i("FS obsSpaces - onUpdated: ${spaceModel.id}  name: ${spaceModel.lang_title["1"]} calculated state: ${spaceModel.calculatedStatus}, cleaningstate: ${spaceModel.getCleannessType()?.name}")
								}
								if (writeSpaceLogs) {
									Timber.i("$LOGS_DATA_TAG SPACES: space updated: $spaceModel")
								}

								spaceModel.also {
									spacesMap[it.documentReferenceId] = it
								}
							}
							ChangeType.ITEM_REMOVED -> {
								val document = dc.document
								val entryId = document.reference.id
								Timber.i("FS obsSpaces - onRemoved: $entryId")
								if (writeSpaceLogs) {
									Timber.i("$LOGS_DATA_TAG SPACES: space removed: $entryId")
								}

								spacesMap.remove(entryId)
							}
						}

						// Changes are only collected once the initial snapshot has been processed
						if (isObservingAccessScopes) {
							// For a removal, model is what spacesMap.remove returned, or null when
							// nothing was cached, so the id falls back to the document reference
							// id.
							val id = model?.documentReferenceId ?: dc.document.reference.id
							val accessScopeRef = ChangedObjectReference(
								id,
								changeType,
								model,
								dc.document,
							)
							dcList.add(accessScopeRef)
						}
					} catch (e: Exception) {
						// Rethrowing ends the whole run, so none of the relays below are updated
						// for this snapshot.
						throw Throwable(
							"Parsing failed: Facility:${facilityId}, documentId: ${dc.document.id}",
							e
						)
					}
				}

				spacesListBehaviourRelay.accept(spacesMap.values.toList())
				spaceBatchChangesRelay.accept(dcList)
				dcList.forEach {
					spaceChangedBehaviourRelay.accept(it)
				}
				if (!observingSpaces) {
					Timber.i("firestoreService observeSpaces - done ${spacesMap.values}")
				}
				Timber.i("firestoreService observeSpaces - done [size: ${spacesMap.size}; changes: ${dcList.size}; duration: ${System.currentTimeMillis() - m} ms]")
				if (!observingSpaces) {
					observingSpaces = true
					withMainContext { getReservations() }
				}
			}
		}
	}
}
