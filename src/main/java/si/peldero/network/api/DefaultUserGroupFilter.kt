package si.peldero.network.api

import com.google.firebase.firestore.Query

/**
 * Restricts a query to the group with the given [groupId].
 */
internal class DefaultUserGroupFilter(private val groupId: Long) : (Query) -> Query {

    /**
     * Adds an equality filter on the group id field.
     */
    override fun invoke(query: Query): Query {
        // Equality is type-sensitive: a string "id" never matches this numeric groupId.
        return query.whereEqualTo("id", groupId)
    }

}
