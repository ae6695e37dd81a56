/*
 * Narrows a Firestore query to documents whose "id" field equals languageId.
 */
package si.peldero.network.api

import com.google.firebase.firestore.Query

internal class DefaultUserLanguageFilter(
    private val languageId: Int) : Function1<Query, Query> {

    override operator fun invoke(query: Query): Query {

        return query.whereEqualTo("id", languageId)
    }
}
