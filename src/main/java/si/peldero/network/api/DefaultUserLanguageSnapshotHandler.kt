/*
 * Handles snapshots of the default user's language collection, acting as the callback that
 * receives each QuerySnapshot. An empty snapshot is only reported to the service as an error.
 * Otherwise work runs on the service's default-user dispatcher: each latest change is classified,
 * applied to service.defaultUser.userLanguage and, when change tracking is on, recorded. Recorded
 * changes cause the default user to be pushed to both relays. The first non-empty snapshot sets
 * observingDefaultUserLanguage and then starts user observation on the main context.
 */
package si.peldero.network.api

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.Language
import si.peldero.common.throwable.FlexFirestoreException
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

@Suppress("SYNTHETIC_ACCESSOR_CALL_ANALYSIS_ERROR")
internal class DefaultUserLanguageSnapshotHandler(
    private val service: FacilityFirestoreService,
    private val collectionReference: CollectionReference
) : ((QuerySnapshot) -> Unit) {

    override fun invoke(snapshot: QuerySnapshot) {
        when {
            // An empty result leaves defaultUser untouched and reports two messages built from the
            // same helper: a short one from the collection id and one from its path.
            snapshot.isEmpty -> {
                service.handleError(
                    FlexFirestoreException(
                        service.messageNoDefaultUserLanguage(
                            collectionReference.id
                        ),
                        service.messageNoDefaultUserLanguage(
                            collectionReference.path,
                            true
                        )
                    )
                )
            }
            else -> {
                service.defaultUserObservableDispatcher.launchOn {
                    // Start time for the duration written to the log below.
                    val start = System.currentTimeMillis()

                    val changesIds = ArrayList<ChangedObjectReference<Language>>()
                    // Seeds processedIds with the current language's reference id when there is
                    // one, so toChangeType can judge changes against it; with no default user or
                    // no language the list starts empty.
                    val processedIds = listOfNotNull(service.defaultUser?.userLanguage?.documentReferenceId)
                        .toMutableList()
                    // Read once, before the flag is set at the end, so on the first snapshot this
                    // is false: nothing is collected into changesIds and the relays are not fired
                    // for that snapshot.
                    val calculateChanges = service.observingDefaultUserLanguage

                    service.getLatestChanges(snapshot).forEach {
                        try {
                            // A null type skips this document without touching the user or
                            // changesIds.
                            val type = service.toChangeType(
                                it,
                                processedIds,
                                true
                            ) ?: return@forEach

                            // 4096L marks the default user's language as changed
                            val data = when (type) {
                                ChangeType.ITEM_ADDED -> {
                                    val document = it.document
                                    Language(document.data).apply {
                                        documentReference = document.reference
                                        documentReferenceId = document.reference.id
                                        // The id string's hashCode widened to Long, so this is a
                                        // 32-bit value and different ids can collide.
                                        documentId = document.id.hashCode().toLong()
                                    }.also { language ->
                                        service.defaultUser?.apply {
                                            userLanguage = language
                                            withChange(4096L)
                                        }
                                    }
                                }
                                // Reuses the current language object through parseData when one
                                // exists, otherwise builds a new Language. The user is reassigned
                                // and flagged only when the result's changesFlag is nonzero.
                                ChangeType.ITEM_UPDATED -> {
                                    val document = it.document
                                    ((service.defaultUser?.userLanguage
                                        ?.parseData(document.data) ?: Language(document.data))
                                        .apply {
                                            documentReference = document.reference
                                            documentReferenceId = document.reference.id
                                            documentId = document.id.hashCode().toLong()
                                        } as Language)
                                        .also { each ->
                                            if (each.changesFlag != 0L)
                                                service.defaultUser?.apply {
                                                userLanguage = each
                                                withChange(4096L)
                                            }
                                        }
                                }
                                // also returns its receiver, so data is the language as it was
                                // before removal, or null. The user is cleared and flagged only if
                                // a language was set, but the missing-language error is reported
                                // every time.
                                ChangeType.ITEM_REMOVED -> {
                                    service.defaultUser?.userLanguage.also {
                                        service.defaultUser?.apply {
                                            if (userLanguage != null) {
                                                userLanguage = null
                                                withChange(4096L)
                                            }
                                        }
                                        service.handleError(
                                            FlexFirestoreException(
                                                service.messageNoDefaultUserLanguage(collectionReference.id),
                                                service.messageNoDefaultUserLanguage(
                                                    collectionReference.path,
                                                    true
                                                )
                                            )
                                        )
                                    }
                                }
                            }

                            // The id falls back to the document's own reference id when data is
                            // null, for example a removal when no language was set.
                            if (calculateChanges) {
                                changesIds.add(
                                    ChangedObjectReference(
                                        data?.documentReferenceId
                                            ?: it.document.reference.id,
                                        type,
                                        data,
                                        it.document
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            // One failing change aborts the rest of the loop and is rethrown with
                            // the facility and document id attached.
                            throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${it.document.id}", e)
                        }
                    }
                    // Both relays get the same defaultUser instance, and only when at least one
                    // change was recorded and a default user exists.
                    if (changesIds.isNotEmpty()) {
                        service.defaultUser?.also {
                            service.defaultUserObservable.accept(it)
                            service.defaultUserChangedBehaviourRelay.accept(it)
                        }
                    }
                    Timber.i("firestoreService observeDefaultUserLanguage - userLanguage: ${service.defaultUser?.userLanguage} [duration: ${System.currentTimeMillis() - start} ms]")
                    // The flag is set before switching to the main context, so later snapshots
                    // track changes and observeUsers is started only once from here.
                    if (!service.observingDefaultUserLanguage) {
                        service.observingDefaultUserLanguage = true
                        withMainContext { service.observeUsers() }
                    }
                }
            }
        }
    }
}
