/*
 * Adds the Firestore document reference id to a ChangedObject; the internal constructor limits
 * creation to this module.
 */
package si.peldero.network.api

import com.google.firebase.firestore.DocumentSnapshot

class ChangedObjectReference<T>internal constructor(
        val documentReferenceId: String,
        changeType: ChangeType,
        changedObject: T?,
        documentSnapshot: DocumentSnapshot?) : ChangedObject<T>(changeType, changedObject, documentSnapshot)
