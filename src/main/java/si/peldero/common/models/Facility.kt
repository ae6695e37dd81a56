/*
 * Models a facility from the Firestore "facilities" collection with a numeric id and optional
 * title, built from or refreshed by a field map.
 */
package si.peldero.common.models

data class Facility(
    override var id: Long = -1,
    override var title: String? = null
) : FirestoreModel<Facility>(), IFacility {
    companion object {
        const val COLLECTION = "facilities"

        const val FIELD_ID = "id"
        const val FIELD_TITLE = "title"
        const val FIELD_VISIBLE_TO_USER = "visible_to_user"
    }

    constructor(map: Map<String, Any>) : this(
        map[FIELD_ID] as Long,
        map[FIELD_TITLE] as? String
    )

    override fun parseData(map: Map<String, Any?>): Facility {
        // The hard cast throws when the id is missing or not a Long, while a missing title just
        // becomes null.
        id = map[FIELD_ID] as Long
        title = map[FIELD_TITLE] as? String
        return this
    }
}
