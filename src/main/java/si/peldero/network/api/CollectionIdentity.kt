/*
 * A function object that returns the collection reference it is given, unchanged.
 */
package si.peldero.network.api

import com.google.firebase.firestore.CollectionReference

internal object CollectionIdentity : (CollectionReference) -> CollectionReference {
    override fun invoke(it: CollectionReference) = it
}
