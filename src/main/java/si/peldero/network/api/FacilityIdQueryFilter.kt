/*
 * Narrows a Firestore query to documents whose "id" field equals facilityId.
 */
package si.peldero.network.api

import com.google.firebase.firestore.Query

class FacilityIdQueryFilter(private val facilityId: Long) : (Query) -> Query {

    override fun invoke(query: Query): Query =
        query.whereEqualTo("id", facilityId)
}
