/*
 * Turns each snapshot of the default user's facility collection into updates of the default user,
 * the facilities map and the relays of FacilityFirestoreService, whose state it reads and writes
 * through apply. An empty snapshot is reported as an error; otherwise the work runs in launchOn on
 * defaultUserObservableDispatcher, where each document change is classified, parsed into a
 * DefaultFacility and recorded as a ChangedObjectReference. After the loop the default user is
 * published if anything changed. On the first non-empty snapshot the language observation is
 * started; on later snapshots with changes the facility list and one change event per change are
 * emitted.
 */
package si.peldero.network.api

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.DefaultFacility
import si.peldero.common.models.FirestoreModel
import si.peldero.common.throwable.FlexFirestoreException
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

/**
 * [DefaultUserFacilityObserver] observes the default user's facility collection and keeps the default user,
 * the facilities map and the related relays in sync with it.
 */
internal class DefaultUserFacilityObserver(
    private val facilityService: FacilityFirestoreService,
    private val collectionReference: CollectionReference,
    private val facilityId: Long
) : (QuerySnapshot) -> Unit {

    override fun invoke(snapshot: QuerySnapshot) {
        // An empty collection means no default facility exists, so only an error is sent; nothing
        // is dispatched and observingDefaultFacility stays unchanged.
        if (snapshot.isEmpty) {
            facilityService.handleError(
                FlexFirestoreException(
                    facilityService.messageNoDefaultUserFacility(collectionReference.id),
                    facilityService.messageNoDefaultUserFacility(collectionReference.path, true)
                )
            )
        } else {
            facilityService.apply {
                defaultUserObservableDispatcher.launchOn {
                    // Start time in milliseconds, used only for the duration in the closing debug
                    // log.
                    val nanoTime = System.currentTimeMillis()
                    // Holds at most one id: the current default facility's reference id. It is
                    // empty when there is no default user or no facility.
                    val documentReferencesIds = listOfNotNull(
                        defaultUser?.userFacility?.documentReferenceId
                    )
                    val latestChanges = getLatestChanges(snapshot)

                    val changes = mutableListOf<ChangedObjectReference<DefaultFacility>>()

                    val onUpdate = true
                    // work on a mutable copy so the original list stays untouched
                    val untouchedDocumentReferencesIds = documentReferencesIds.toMutableList()
                    for (documentChange in latestChanges) {
                        try {
                            // A null result means this change needs no handling; it is skipped and
                            // adds nothing to changes.
                            val changeType = documentChange.toChangeType(untouchedDocumentReferencesIds, onUpdate)
                            if (changeType == null) {
                                continue
                            }
                            var changedModel: DefaultFacility? = null
                            when (changeType) {
                                ChangeType.ITEM_ADDED -> {
                                    val documentSnapshot = documentChange.document

                                    val data = documentSnapshot.data

                                    Timber.i(
                                        "firestoreService observeDefaultUserFacility facilityId: ${this@DefaultUserFacilityObserver.facilityId} onCreateModel: $data"
                                    )
                                    val facility = DefaultFacility(data)

                                    // The reference, its id and a numeric documentId are filled in
                                    // from the snapshot, because DefaultFacility(data) only sees
                                    // the field map.
                                    val addedDocumentReferenceId = facility.apply {
                                        documentReference = documentSnapshot.reference
                                        documentReferenceId = documentSnapshot.reference.id
                                        // String.hashCode is an Int, so documentId always lies
                                        // within the Int range even though it is stored as a Long.
                                        documentId = documentSnapshot.id.hashCode().toLong()
                                        changedModel = this
                                    }.documentReferenceId
                                    Timber.i(
                                        "firestoreService observeDefaultUserFacility facilityId: ${this@DefaultUserFacilityObserver.facilityId} addedModel: $changedModel"
                                    )
                                    defaultUser?.apply {
                                        userFacility = facility
                                        // The same 8192L flag is applied in all three branches
                                        // whenever userFacility is replaced or cleared.
                                        withChange(8192L)
                                    }
                                    // For example, an added document with id "abc" is stored as
                                    // facilitiesMap["abc"], converted with toFacility.
                                    facilitiesMap[addedDocumentReferenceId] = facility.toFacility()
                                }
                                ChangeType.ITEM_UPDATED -> {
                                    val documentSnapshot = documentChange.document

                                    val data = documentSnapshot.data

                                    val userFacility = defaultUser?.userFacility

                                    // The existing facility object is reused via parseData when
                                    // present; a new DefaultFacility is built only when the user
                                    // or its facility is missing.
                                    val updatedModel = (userFacility?.parseData(data) ?: run {
                                        Timber.i(
                                            "firestoreService observeDefaultUserFacility facilityId: ${this@DefaultUserFacilityObserver.facilityId} onCreateModel: $data"
                                        )
                                        DefaultFacility(data)
                                    }).apply {
                                        documentReference = documentSnapshot.reference
                                        documentReferenceId = documentSnapshot.reference.id
                                        documentId = documentSnapshot.id.hashCode().toLong()
                                    }
                                    changedModel = updatedModel
                                    val updatedDocumentReferenceId = updatedModel.documentReferenceId
                                    val updatedFacility = updatedModel as DefaultFacility
                                    Timber.i(
                                        "firestoreService observeDefaultUserFacility facilityId: ${this@DefaultUserFacilityObserver.facilityId} onUpdated: $updatedFacility"
                                    )
                                    defaultUser?.apply {
                                        // The default user is reassigned and flagged only when
                                        // changesFlag is non-zero, while the map below is updated
                                        // on every update.
                                        if (updatedFacility.changesFlag != 0L) {
                                            this.userFacility = updatedFacility
                                            withChange(8192L)
                                        }
                                    }

                                    facilitiesMap[updatedDocumentReferenceId] = updatedFacility.toFacility()
                                }
                                ChangeType.ITEM_REMOVED -> {
                                    val documentSnapshot = documentChange.document
                                    Timber.i(
                                        "firestoreService observeDefaultUserFacility facilityId: ${this@DefaultUserFacilityObserver.facilityId} onRemoved: ${documentSnapshot.reference.id}"
                                    )
                                    // The facility is captured before it is cleared, so the
                                    // recorded change still carries the removed model.
                                    changedModel = defaultUser?.userFacility
                                    defaultUser?.apply {
                                        if (userFacility != null) {
                                            userFacility = null
                                            withChange(8192L)
                                        }
                                    }
                                    facilitiesMap.remove(documentSnapshot.reference.id)

                                    // Losing the document is reported with the same error as an
                                    // empty snapshot.
                                    handleError(
                                        FlexFirestoreException(
                                            messageNoDefaultUserFacility(collectionReference.id),
                                            messageNoDefaultUserFacility(collectionReference.path,
                                                true)
                                        )
                                    )
                                }
                            }
                            // When there is no model (a removal while the user had no facility),
                            // the key falls back to the snapshot's reference id.
                            changes +=
                                ChangedObjectReference(
                                    changedModel?.documentReferenceId ?: documentChange.document.reference.id,
                                    changeType,
                                    changedModel,
                                    documentChange.document
                                )
                        } catch (e: Exception) {
                            // Any parsing failure is rethrown wrapped with the facility and
                            // document ids, which ends the loop and skips the publishing steps
                            // below for this snapshot.
                            throw Throwable("Parsing failed: Facility:${facilityService.facilityId}, documentId: ${documentChange.document.id}", e)
                        }
                    }
                    // The observable is fed before the behaviour relay, and only when at least one
                    // change was recorded.
                    if (changes.isNotEmpty()) {
                        defaultUser?.let { defaultUser ->
                            defaultUserObservable.accept(defaultUser)
                            // Reporting it after the `Observable`
                            defaultUserChangedBehaviourRelay.accept(defaultUser)
                        }
                    }
                    Timber.d("firestoreService observeDefaultUserFacility - userFacility: ${defaultUser?.userFacility} [duration: ${System.currentTimeMillis() - nanoTime} ms]")
                    // If has been already init - we do not trigger a onLanguage update
                    if (!observingDefaultFacility) {
                        // The flag is set before the language id is checked, so a missing language
                        // is reported once and not retried on later snapshots.
                        observingDefaultFacility = true
                        //we have our default facility, continue to start listening to language updates
                        val defaultLanguageId = defaultUser?.id_language
                        if (defaultLanguageId != null) {
                            // observeDefaultUserLanguage is called inside withMainContext.
                            withMainContext {
                                observeDefaultUserLanguage(defaultLanguageId)
                            }
                        } else {
                            // Without a language id no language observation is started; only the
                            // error is emitted.
                            handleError(
                                FlexFirestoreException(
                                    messageDefaultUserNullLanguage(collectionReference.id),
                                    messageDefaultUserNullLanguage(collectionReference.path,
                                        true)
                                )
                            )
                        }
                    } else if (changes.isNotEmpty()) {
                        // This branch runs only after the first pass. So the snapshot that first
                        // sets the flag emits no facility list or change events, and a later
                        // update of "abc" emits both.
                        facilityListBehaviorRelay.accept(facilitiesMap.values.toList())
                        // One event is sent per recorded change, in the order the changes were
                        // processed.
                        for (change in changes) {
                            // The stored model is cast back to DefaultFacility and converted; for
                            // a removal with no model, changedObject is null.
                            facilityChangedBehaviourRelay.accept(
                                ChangedObject(
                                    changeType = change.changeType,
                                    changedObject = (change.changedObject as DefaultFacility?)?.toFacility(),
                                    documentSnapshot = change.documentSnapshot
                            ))
                        }
                    }
                }
            }
        }
    }

}
