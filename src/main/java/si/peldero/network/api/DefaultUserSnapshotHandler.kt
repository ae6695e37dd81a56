/*
 * Turns Firestore snapshots of the default-user collection into updates of the shared
 * FacilityFirestoreService state and its relays. An empty snapshot goes straight to
 * service.handleError. Otherwise the work is passed through launchOn to the service's default-user
 * dispatcher. There each latest change is classified, turned into a DefaultFlexUser or a removal,
 * and written into service.defaultUser, service.usersMap and, when unset, service.facilityId.
 * After all changes are applied, changed users are published, the whole users map is emitted, and
 * the resulting default user is checked against a chain of conditions that either reports one
 * error or starts observing the user's group.
 */
package si.peldero.network.api

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.DefaultFlexUser
import si.peldero.common.models.FirestoreModel
import si.peldero.common.throwable.FlexDeactivatedUserException
import si.peldero.common.throwable.FlexDeactivatedUserOnFacilityException
import si.peldero.common.throwable.FlexFirestoreException
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

class DefaultUserSnapshotHandler(
    private val service: FacilityFirestoreService,
    private val collectionReference: CollectionReference
) : (QuerySnapshot) -> Unit {

    override fun invoke(snapshot: QuerySnapshot) {
        // An empty result means no default user document exists. The short message uses the
        // collection id and the detail uses the full path, the same pairing used by every error
        // below.
        if (snapshot.isEmpty) {
            val errMsg = service.messageNoDefaultUser(collectionReference.id)
            val info = service.messageNoDefaultUser(collectionReference.path, true)
            service.handleError(FlexFirestoreException(errMsg, info))
        } else {
            service.defaultUserObservableDispatcher.launchOn {
                val parseStart = System.currentTimeMillis()
                // knownIds starts with the id of the default user already held, if any, and is
                // handed to the service's toChangeType together with true. A null change type
                // skips the document entirely.
                val initialIds = listOfNotNull(service.defaultUser?.documentReferenceId)
                val latestChanges = service.getLatestChanges(snapshot)
                val changedObjectsWithReference = arrayListOf<ChangedObjectReference<DefaultFlexUser>>()
                val knownIds = initialIds.toMutableList()
                for (document in latestChanges) {
                    try {
                        with(service) { document.toChangeType(knownIds, true) }?.let { changeType ->
                            val model: DefaultFlexUser? = when (changeType) {
                                ChangeType.ITEM_ADDED -> {
                                    val changedDocument = document.document
                                    DefaultFlexUser(changedDocument.data).also {
                                        it.documentReference = changedDocument.reference
                                        it.documentReferenceId = changedDocument.reference.id
                                        // documentId is the string id's hashCode widened to Long,
                                        // so it is stable for the same document id across
                                        // snapshots.
                                        it.documentId = changedDocument.id.hashCode().toLong()
                                        // Without a selected facility, fall back to the user's default or first visible one
                                        if (service.facilityId == -1L) {
                                            // Worked example: id_default_facility null and
                                            // visible_facilities [7, 9] give facilityId 7. When
                                            // both are null it stays -1, which the facility check
                                            // below reports.
                                            service.facilityId = it.id_default_facility
                                                ?: it.visible_facilities?.firstOrNull()
                                                ?: -1L
                                        }
                                        service.defaultUser = it
                                        service.usersMap[it.documentReferenceId] = it.toFlexUser()
                                    }
                                }
                                ChangeType.ITEM_UPDATED -> {
                                    val changedDocument = document.document
                                    val data = changedDocument.data
                                    (service.defaultUser?.parseData(data) ?: DefaultFlexUser(data)).also { model ->
                                        model.documentReference = changedDocument.reference
                                        model.documentReferenceId = changedDocument.reference.id
                                        model.documentId = changedDocument.id.hashCode().toLong()
                                        (model as DefaultFlexUser).let {
                                            if (service.facilityId == -1L) {
                                                service.facilityId = it.id_default_facility
                                                    ?: it.visible_facilities?.firstOrNull()
                                                    ?: -1L
                                            }
                                            service.defaultUser = it
                                            service.usersMap[model.documentReferenceId] = it.toFlexUser()
                                        }
                                    }
                                }
                                ChangeType.ITEM_REMOVED -> {
                                    service.defaultUser.also {
                                        val documentId = document.document.reference.id
                                        // A removal clears the default user and its usersMap
                                        // entry. The model stays null, so the recorded id falls
                                        // back to the document's reference id.
                                        service.defaultUser = null
                                        service.usersMap.remove(documentId)
                                    }
                                    null
                                }
                            }
                            changedObjectsWithReference.add(
                                ChangedObjectReference(
                                    model?.documentReferenceId ?: document.document.reference.id,
                                    changeType,
                                    model,
                                    document.document
                                )
                            )
                        }
                    } catch (ex: Exception) {
                        // Any failure is rethrown with the facility and document id, which stops
                        // processing of the remaining changes in this snapshot.
                        throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${document.document.id}", ex)
                    }
                }
                // Only added or updated users reach the two relays. Removals carry a null model
                // and publish nothing here.
                for (changedObjectReference in changedObjectsWithReference) {
                    (changedObjectReference.changedObject as DefaultFlexUser?)
                        ?.let {
                            service.defaultUserObservable.accept(it)
                            service.defaultUserChangedBehaviourRelay.accept(it)
                        }
                }
                // Emitted after the loop, so observers get one list per snapshot, reflecting every
                // change in it.
                service.usersObservable.accept(service.usersMap.values.toList())
                Timber.i("firestoreService observeDefaultUser - defaultUser: ${service.defaultUser} [duration: ${System.currentTimeMillis() - parseStart} ms]")
                // Conditions are checked in order and only the first match acts. For example, a
                // user with id_group -1 who is also inactive gets only the group error.
                service.defaultUser.let { defaultUser ->
                    when {
                        defaultUser == null -> {
                            val errMsg = service.messageNoDefaultUser(collectionReference.id)
                            val info = service.messageNoDefaultUser(collectionReference.path, true)
                            service.handleError(FlexFirestoreException(errMsg, info))
                        }
                        defaultUser.id_group == -1L -> {
                            val errMsg = service.messageDefaultUserNullGroup(collectionReference.id)
                            val info = service.messageDefaultUserNullGroup(collectionReference.path, true)
                            service.handleError(FlexFirestoreException(errMsg, info))
                        }
                        defaultUser.id_language == -1 -> {
                            val errMsg = service.messageDefaultUserNullLanguage(collectionReference.id)
                            val info = service.messageDefaultUserNullLanguage(collectionReference.path, true)
                            service.handleError(FlexFirestoreException(errMsg, info))
                        }
                        // When visible_facilities is null, the contains check yields null rather
                        // than false, so only a missing facilityId fails this case.
                        service.facilityId == -1L || defaultUser.visible_facilities?.contains(service.facilityId) == false -> {
                            val errMsg = service.messageDefaultUserNullFacility(collectionReference.id)
                            val info = service.messageDefaultUserNullFacility(collectionReference.path, true)
                            service.handleError(FlexDeactivatedUserOnFacilityException(errMsg, info))
                        }
                        !defaultUser.isUserActive -> {
                            val errMsg = service.messageDefaultUserNotActive(collectionReference.id)
                            val info = service.messageDefaultUserNotActive(collectionReference.path, true)
                            service.handleError(FlexDeactivatedUserException(errMsg, info))
                        }
                        !service.observingDefaultUser -> {
                            // The flag is set before the call so later snapshots fall through
                            // without starting the group observation again.
                            service.observingDefaultUser = true
                            withMainContext {
                                service.observeDefaultUserGroup(defaultUser.id_group)
                            }
                        }
                    }
                }
            }
        }
    }
}
