/*
 * Processes Firestore snapshots of the default user group, turning each latest document change
 * into an add, update or remove. Each change updates the service's default user, its user-group
 * map and the global settings group id. An empty snapshot is reported as a missing group through
 * service.handleError. Work runs on the service's defaultUserObservableDispatcher, and changes are
 * then pushed to the default-user relays. While observingDefaultUserGroup is false, the flag is
 * set and observation of the default user's facility starts, or an error is reported when
 * facilityId is -1; otherwise the user-group map is published.
 */
package si.peldero.network.api

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.AssignmentSettings
import si.peldero.common.models.DefaultUserGroup
import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.Settings
import si.peldero.common.throwable.FlexFirestoreException
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

/**
 * Used as a snapshot callback; groupId only appears in logging, and collectionReference supplies
 * the id and path for the error messages.
 */
internal class DefaultUserGroupSnapshotListener(private val service: FacilityFirestoreService, private val groupId: Long, private val collectionReference: CollectionReference) : Function1<QuerySnapshot, Unit> {

    override operator fun invoke(snapshot: QuerySnapshot) {

        // An empty result means no default user group exists, so it is reported and nothing else
        // runs.
        if (snapshot.isEmpty) {

            Timber.i("firestoreService observeDefaultUserGroup groupId: $groupId snapshot isEmpty")

            service.handleError(FlexFirestoreException(service.messageNoDefaultUserGroup(collectionReference.id), service.messageNoDefaultUserGroup(collectionReference.path, true)))
            return
        }

        launchOn(service.defaultUserObservableDispatcher) {

            val start = System.currentTimeMillis()

            // Holds at most one id, the current default user's group reference id, and is empty
            // when the user or group is null.
            val defaultGroupIds = listOfNotNull(service.defaultUser?.userGroup?.documentReferenceId)

            val snapshots = service.getLatestChanges(snapshot)
            val changedObjects = mutableListOf<ChangedObjectReference<DefaultUserGroup>>()

            // toChangeType gets a mutable copy, so whatever it does to the list leaves
            // defaultGroupIds unchanged.
            val remainingDefaultUserGroupIds = defaultGroupIds.toMutableList()

            snapshots.forEach {

                try {

                    // A null type skips the change, so it adds no entry to changedObjects.
                    val changedObjectType = service.toChangeType(it, remainingDefaultUserGroupIds, true)

                    changedObjectType?.let { type ->

                        var changedObject: DefaultUserGroup? = null

                        when (type) {

                            ChangeType.ITEM_ADDED -> {

                                val doc = it.document

                                changedObject = DefaultUserGroup(doc.data).also { defaultUserGroup ->

                                    defaultUserGroup.documentReference = doc.reference
                                    defaultUserGroup.documentReferenceId = doc.reference.id
                                    // documentId is the string id's hash code widened to Long, so
                                    // two different ids can map to the same value.
                                    defaultUserGroup.documentId = doc.id.hashCode().toLong()

                                    val docRefId = defaultUserGroup.documentReferenceId

                                    service.defaultUser?.apply {

                                        userGroup = defaultUserGroup
                                        // Uses the same change flag value as the update and remove
                                        // branches.
                                        withChange(2048L)
                                    }

                                    service.userGroupsMap[docRefId] = defaultUserGroup.toUserGroup()

                                    // Both global settings take this group's id, so they follow
                                    // the last added or updated document in the batch.
                                    Settings.userGroupId = defaultUserGroup.id
                                    AssignmentSettings.userGroupId = defaultUserGroup.id
                                }

                            }

                            ChangeType.ITEM_UPDATED -> {

                                val doc = it.document
                                val docData = doc.data

                                // Reuses the current group's parseData when one exists, otherwise
                                // builds a new group; the cast throws if parseData returns another
                                // type, and the catch below wraps that.
                                changedObject = ((service.defaultUser?.userGroup?.parseData(docData) ?: DefaultUserGroup(docData)) as DefaultUserGroup).also { defaultUserGroup ->

                                    defaultUserGroup.documentReference = doc.reference
                                    defaultUserGroup.documentReferenceId = doc.reference.id
                                    defaultUserGroup.documentId = doc.id.hashCode().toLong()

                                    val docRefId = defaultUserGroup.documentReferenceId

                                    service.defaultUser?.apply {

                                        // The default user is only re-pointed and flagged when the
                                        // parsed group reports a nonzero changesFlag.
                                        if (defaultUserGroup.changesFlag != 0L) {

                                            userGroup = defaultUserGroup
                                            withChange(2048L)
                                        }
                                    }

                                    service.userGroupsMap[docRefId] = defaultUserGroup.toUserGroup()

                                    Settings.userGroupId = defaultUserGroup.id
                                    AssignmentSettings.userGroupId = defaultUserGroup.id
                                }

                            }

                            ChangeType.ITEM_REMOVED -> {

                                val doc = it.document
                                val id = doc.reference.id

                                // The reported object is the group held before clearing and may be
                                // null, in which case the entry's id falls back to the document's.
                                changedObject = service.defaultUser?.userGroup

                                service.defaultUser?.apply {

                                    if (userGroup != null) {

                                        userGroup = null
                                        withChange(2048L)
                                    }
                                }

                                // userGroupsMap is keyed by document reference id, the same key
                                // the add and update branches write.
                                service.userGroupsMap.remove(id)

                                // The default user group is gone, report it as missing
                                service.handleError(FlexFirestoreException(service.messageNoDefaultUserGroup(collectionReference.id), service.messageNoDefaultUserGroup(collectionReference.path, true)))
                            }
                        }

                        changedObjects.add(
                            ChangedObjectReference(
                                changedObject?.documentReferenceId ?: it.document.reference.id,
                                type,
                                changedObject,
                                it.document
                            )
                        )
                    }
                }

                catch (e: Exception) {

                    // Any failure aborts the whole batch, leaving later changes unprocessed and
                    // skipping the notifications and facility step below.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${it.document.id}", e)
                }
            }

            // Listeners are notified about the default user only when at least one change was
            // recognised.
            if (changedObjects.isNotEmpty()) {

                service.defaultUser?.apply {

                    service.defaultUserObservable.accept(this)
                    service.defaultUserChangedBehaviourRelay.accept(this)
                }
            }

            Timber.i("firestoreService observeDefaultUserGroup - userGroup: ${service.defaultUser?.userGroup} [duration: ${System.currentTimeMillis() - start} ms]")

            if (!service.observingDefaultUserGroup) {

                service.observingDefaultUserGroup = true

                val facilityId = service.facilityId

                // A facilityId of -1 is treated as having no facility, so the facility is not
                // observed.
                if (facilityId == -1L) {

                    service.handleError(FlexFirestoreException(service.messageDefaultUserNullFacility(collectionReference.id), service.messageDefaultUserNullFacility(collectionReference.path, true)))
                }

                else  {

                    // Facility observation is started on the main context rather than the
                    // listener's dispatcher.
                    withMainContext {

                        service.observeDefaultUserFacility(facilityId)
                    }
                }
            }

            else {

                if (changedObjects.isNotEmpty()) {

                    // Later snapshots publish every user group in the map, not only the changed
                    // ones.
                    service.userGroupsObservable.accept(service.userGroupsMap.map { it.value })
                }
            }
        }
    }
}
