/*
 * Keeps the facility service's usersMap in step with a Firestore query on users, working on
 * defaultUserObservableDispatcher. Each change is given a type, and the cached FlexUser is then
 * built new, re-parsed or removed, keyed by document reference id. Unlike the space listener, it
 * collects every change from the first snapshot on and sends results only to usersObservable and
 * userBatchChangesRelay. The first completed run sets observingUsers and calls getUserGroups on
 * the main context.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class UserSnapshotListener(
	private val facilityService: FacilityFirestoreService,
) : (QuerySnapshot) -> Unit {

	override fun invoke(snapshot: QuerySnapshot) {
		with(facilityService) {
			defaultUserObservableDispatcher.launchOn {
				val m = System.currentTimeMillis()
				val dcList = mutableListOf<ChangedObjectReference<FlexUser>>()
				val modifiedItemsIds = usersMap.keys.toMutableList()
				getLatestChanges(snapshot).forEach { dc ->
					try {
						val changeType = dc
							.toChangeType(modifiedItemsIds, true)
							?: return@forEach

						val model = when (changeType) {
							ChangeType.ITEM_ADDED -> {
								val document = dc.document
								val dataMap = document.data
								val userModel = FlexUser(dataMap).also {
									it.documentReference = document.reference
									it.documentReferenceId = document.reference.id
									it.documentId = document.id.hashCode().toLong()
								}

								usersMap[userModel.documentReferenceId] = userModel
								userModel
							}
							ChangeType.ITEM_UPDATED -> {
								val document = dc.document
								val entryId = document.reference.id
								val dataMap = document.data
								// parseData refreshes the cached user when one exists; otherwise a
								// new FlexUser is built from the same data.
								val userModel = (usersMap[entryId]
									?.parseData(dataMap)
									?: FlexUser(dataMap)) as FlexUser
								userModel.also {
									it.documentReference = document.reference
									it.documentReferenceId = document.reference.id
									it.documentId = document.id.hashCode().toLong()
								}

								usersMap[userModel.documentReferenceId] = userModel
								userModel
							}
							ChangeType.ITEM_REMOVED -> {
								val document = dc.document
								val entryId = document.reference.id

								usersMap.remove(entryId)
							}
						}

						// A removal carries the removed user, or null if none was cached, in which
						// case the document reference id is used.
						val id = model?.documentReferenceId ?: dc.document.reference.id
						val changeRef = ChangedObjectReference(
							id,
							changeType,
							model,
							dc.document
						)
						dcList.add(changeRef)
					} catch (e: Exception) {
						// Any parse failure aborts the run before the relays are fed, with the
						// facility and document id in the message.
						throw Throwable(
							"Parsing failed: Facility:${facilityId}, documentId: ${dc.document.id}",
							e
						)
					}
				}

				usersObservable.accept(usersMap.values.toList())
				userBatchChangesRelay.accept(dcList)
				Timber.d("firestoreService observeUsers - done [size: ${usersMap.size}; changes: ${dcList.size}; duration: ${System.currentTimeMillis() - m} ms]")
				if (!observingUsers) {
					observingUsers = true
					withMainContext { getUserGroups() }
				}
			}
		}
	}
}
