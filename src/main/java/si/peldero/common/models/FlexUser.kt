/*
 * Fills a user record from a Firestore-style map, either at construction or by overwriting an
 * existing instance through parseData, which returns this. Unlike the optional name and activity
 * fields, id and id_group are hard cast to Long, so a missing or non-Long value throws instead of
 * keeping the -1 default.
 */
package si.peldero.common.models

data class FlexUser(
    override var id: Long = -1L,
    override var firstname : String? = null,
    override var lastname: String? = null,
    override var id_group: Long = -1L,
    override var is_active: Boolean? = null

) : FirestoreModel<FlexUser>(), IFlexUser {

    override fun parseData(map: Map<String, Any?>): FlexUser {

        // parseData assigns every field without comparing, so values absent from the map become
        // null.
        id = map[FIELD_ID] as Long
        firstname = map[FIELD_FIRST_NAME] as? String
        lastname = map[FIELD_LAST_NAME] as? String
        id_group = map[FIELD_GROUP] as Long
        is_active = map[FIELD_ACTIVE] as? Boolean

        return this
    }

    /**
     * secondary constructor for Firestore
     */

    constructor(map: Map<String, Any?>) : this(
        map[FIELD_ID] as Long,
        map[FIELD_FIRST_NAME] as? String,
        map[FIELD_LAST_NAME] as? String,
        map[FIELD_GROUP] as Long,
        map[FIELD_ACTIVE] as? Boolean
    )

    /**
     * static
     */

    companion object {

        // FIRESTORE COLLECTION
        const val COLLECTION = "users"

        // FIELDS
        const val FIELD_ID = "id"
        const val FIELD_FIRST_NAME = "firstname"
        const val FIELD_LAST_NAME = "lastname"
        const val FIELD_GROUP = "id_group"
        const val FIELD_VISIBLE_FACILITIES = "visible_facilities"
        const val FIELD_ACTIVE ="is_active"
    }
}
