/*
 * Pairs a change kind with the changed value and its optional snapshot.
 */
package si.peldero.network.api

import com.google.firebase.firestore.DocumentSnapshot

open class ChangedObject<T>internal constructor(val changeType: ChangeType, var changedObject: T?,
        val documentSnapshot: DocumentSnapshot?)
