/*
 * Returns the given Firestore query unchanged, acting as an identity query transform.
 */
package si.peldero.network.api

import com.google.firebase.firestore.Query

internal object ObserveCollectionIdentity : (Query) -> Query {
    override fun invoke(collections: Query): Query {
        return collections
    }
}
