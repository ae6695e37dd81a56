/*
 * Turns each snapshot of the realm document into the service's current `FlexRealm`, working on the
 * realm dispatcher. If a realm is already held, it is re-parsed; otherwise a new one is built. Its
 * settings are copied into the default user's facility, and it is pushed to two relays. The first
 * snapshot with data also starts event observation on the main context. A snapshot without data is
 * reported through `handleError`, using both the id and the path of the document reference.
 */
package si.peldero.network.api

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import si.peldero.common.models.AssignmentSettings
import si.peldero.common.models.FlexRealm
import si.peldero.common.models.Settings
import si.peldero.common.throwable.FlexFirestoreException
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class RealmListener(
    private val service: FacilityFirestoreService,
    private val collectionReference: DocumentReference
) : Function1<DocumentSnapshot, Unit> {

    override fun invoke(value: DocumentSnapshot) {
        launchOn(service.realmObservableDispatcher) {
            val startTime = System.currentTimeMillis()
            value.data?.also {
                val dataObject =
                    (service.realm?.parseData(it) ?: FlexRealm(it)).also {
                        it.documentReference = value.reference
                        it.documentReferenceId = value.reference.id
                        it.documentId = value.id.hashCode().toLong()
                    }

                // Skipped when there is no default user or no user facility.
                service.defaultUser?.userFacility?.also {
                    Settings.parseData(dataObject.settings, it.settings)
                    AssignmentSettings.parseData(dataObject.assignment_settings, it.assignment_settings)
                }

                // Stored before the relays fire, so `service.realm` already holds this object when
                // they emit.
                service.realm = dataObject
                // The change is always reported as `ITEM_UPDATED`, even for the first snapshot.
                service.realmChangedBehaviourRelay.accept(
                    ChangedObject(
                        ChangeType.ITEM_UPDATED,
                        dataObject,
                        value
                    )
                )
                service.realmObservable.accept(dataObject)

                val duration = System.currentTimeMillis() - startTime
                Timber.d("firestoreService getRealm - done [duration: $duration ms]")

                // The flag is set on the realm dispatcher before switching to main, so
                // `observeEvents` starts once.
                if (!service.observingRealm) {
                    service.observingRealm = true
                    withMainContext {
                        service.observeEvents()
                    }
                }
            } ?: service.handleError(
                FlexFirestoreException(
                    service.messageNoRealm(collectionReference.id),
                    service.messageNoRealm(collectionReference.path, true)
                )
            )
        }
    }
}
