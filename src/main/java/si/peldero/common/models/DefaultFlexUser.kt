/*
 * Models a user record from the "users" collection and records which of its fields changed as
 * single bits in changesFlag. The map constructor builds a user from a document map and flags
 * every field that differs from its default. parseData updates an existing instance in place: it
 * resets the flags and then sets a bit only for a field whose new value differs. It keeps the
 * three flags for the attached group, language and facility objects across that reset.
 * updateGuestSubscriptions writes one field back and logs failures, and toFlexUser turns the user
 * into a smaller FlexUser tied to the same document.
 */
package si.peldero.common.models

import com.google.firebase.crashlytics.FirebaseCrashlytics
import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.IChanges
import timber.log.Timber

data class DefaultFlexUser(
    override var id: Long = -1,
    override var firstname: String? = null,
    override var lastname: String? = null,
    var username: String? = null,
    override var id_group: Long = -1,
    var id_language: Int = DEFAULT_LANGUAGE,
    override var is_active: Boolean? = null,
    var id_default_facility: Long? = -1,
    var guest_subscriptions: List<Long>? = null,
    var visible_facilities: List<Long>? = null,
    var userGroup: DefaultUserGroup? = null,
    var userLanguage: Language? = null,
    var userFacility: DefaultFacility? = null,
    override var changesFlag: Long = 0,
) : FirestoreModel<DefaultFlexUser>(), IFlexUser, IChanges, ChangedModel<DefaultFlexUser> {

    companion object {
        const val COLLECTION = "users"
        const val FIELD_ID = "id"
        const val FIELD_FIRST_NAME = "firstname"
        const val FIELD_LAST_NAME = "lastname"
        const val FIELD_USERNAME = "username"
        const val FIELD_GROUP = "id_group"
        const val FIELD_LANGUAGE = "id_language"
        const val FIELD_ACTIVE = "is_active"
        const val FIELD_DEFAULT_FACILITY = "id_default_facility"
        const val FIELD_GUEST_SUBSCRIPTIONS = "guest_subscriptions"
        const val FIELD_VISIBLE_FACILITIES = "visible_facilities"

        /**
         * Each CHANGE value is its own bit, so changes combine with bitwise or and can be tested
         * separately. For example, first name plus last name gives 2 or 8 = 10. USERNAME is 16,
         * GROUP 32 and LANGUAGE 64.
         */
        const val CHANGE_ID = 1L
        const val CHANGE_FIRST_NAME = 2L
        const val CHANGE_LAST_NAME = 8L
        const val CHANGE_USERNAME = 0b10000L
        const val CHANGE_GROUP = 0b100000L
        const val CHANGE_LANGUAGE = 0b1000000L
        /**
         * Underscores only group the digits: this is 128, and the next three values are 256, 512
         * and 1024.
         */
        const val CHANGE_ACTIVE = 0b1_00000_00L

        const val CHANGE_DEFAULT_FACILITY = 0b1_00_00000_0L
        const val CHANGE_GUEST_SUBSCRIPTIONS = 0b10_00_00000_0L
        const val CHANGE_VISIBLE_FACILITIES = 0b100_00_00000_0L

        /**
         * These bits (2048, 4096, 8192) belong to the attached userGroup, userLanguage and
         * userFacility objects. No map field sets them.
         */
        const val CHANGE_DEFAULT_USER_GROUP = 0b1000_00_00000_0L
        const val CHANGE_DEFAULT_USER_LANGUAGE = 0b10000_00_00000_0L
        const val CHANGE_DEFAULT_USER_FACILITY = 0b100000_00_00000_0L

        const val DEFAULT_LANGUAGE = 1
    }

    /**
     * FIELD_ID, FIELD_GROUP and FIELD_LANGUAGE use a hard cast, so a missing or non-Long value
     * throws. The other fields use as?, which gives null for a missing or mistyped value. The
     * language is read as a Long and narrowed to Int.
     */
    constructor(map: Map<String, Any?>) : this(
        map[FIELD_ID] as Long,
        map[FIELD_FIRST_NAME] as? String,
        map[FIELD_LAST_NAME] as? String,
        map[FIELD_USERNAME] as? String,
        map[FIELD_GROUP] as Long,
        (map[FIELD_LANGUAGE] as Long).toInt(),
        map[FIELD_ACTIVE] as? Boolean,
        map[FIELD_DEFAULT_FACILITY] as? Long,
        map[FIELD_GUEST_SUBSCRIPTIONS] as? List<Long>,
        map[FIELD_VISIBLE_FACILITIES] as? List<Long>
    ) {
        // Flags each field that differs from its default. For example, id 5, a first name and
        // id_group 3, with language 1 and nothing else present, gives 1 or 2 or 32 = 35.
        if (id != -1L)
            withChange(CHANGE_ID)
        if (firstname != null)
            withChange(CHANGE_FIRST_NAME)
        if (lastname != null)
            withChange(CHANGE_LAST_NAME)
        if (username != null)
            withChange(CHANGE_USERNAME)
        if (id_group != -1L)
            withChange(CHANGE_GROUP)
        if (id_language != DEFAULT_LANGUAGE)
            withChange(CHANGE_LANGUAGE)
        if (is_active != null)
            withChange(CHANGE_ACTIVE)
        // A missing map value gives null here, not the -1 property default, so only a present
        // value sets this flag.
        if (id_default_facility != null)
            withChange(CHANGE_DEFAULT_FACILITY)
        if (guest_subscriptions != null)
            withChange(CHANGE_GUEST_SUBSCRIPTIONS)
        if (visible_facilities != null)
            withChange(CHANGE_VISIBLE_FACILITIES)
    }


    /**
     * Reads the three attachment flags before clearChanges wipes them, then compares each map
     * field with its current value. Returns this so the call can be chained.
     */
    override fun parseData(map: Map<String, Any?>): DefaultFlexUser {

        val isDefaultUserGroupChanged = hasChange(CHANGE_DEFAULT_USER_GROUP)
        val isDefaultUserFacilityChanged = hasChange(CHANGE_DEFAULT_USER_FACILITY)
        val isDefaultUserLanguageChanged = hasChange(CHANGE_DEFAULT_USER_LANGUAGE)

        // Without this reset, bits from an earlier parse would stay set, and unchanged fields
        // would still look changed.
        clearChanges()

        // check all the fields and update if necessary
        val newId = map[FIELD_ID] as Long
        // The cast rules match the constructor: id, group and language must be Long or the call
        // throws.
        if (id != newId) {
            id = newId
            withChange(CHANGE_ID)
        }

        val newFirstname = map[FIELD_FIRST_NAME] as? String
        if (firstname != newFirstname) {
            firstname = newFirstname
            withChange(CHANGE_FIRST_NAME)
        }

        val newLastname = map[FIELD_LAST_NAME] as? String
        if (lastname != newLastname) {
            lastname = newLastname
            withChange(CHANGE_LAST_NAME)
        }

        val newUsername = map[FIELD_USERNAME] as? String
        if (username != newUsername) {
            username = newUsername
            withChange(CHANGE_USERNAME)
        }

        val newGroup = map[FIELD_GROUP] as Long
        if (id_group != newGroup) {
            id_group = newGroup
            withChange(CHANGE_GROUP)
        }

        val newLanguage = (map[FIELD_LANGUAGE] as Long).toInt()
        if (id_language != newLanguage) {
            id_language = newLanguage
            withChange(CHANGE_LANGUAGE)
        }

        val newActive = map[FIELD_ACTIVE] as? Boolean
        if (is_active != newActive) {
            is_active = newActive
            withChange(CHANGE_ACTIVE)
        }

        val newDefaultFacility = map[FIELD_DEFAULT_FACILITY] as? Long
        if (id_default_facility != newDefaultFacility) {
            id_default_facility = newDefaultFacility
            withChange(CHANGE_DEFAULT_FACILITY)
        }

        val newGuestSubscriptions = map[FIELD_GUEST_SUBSCRIPTIONS] as? List<Long>
        // Lists compare with equals, so the same elements in the same order count as unchanged,
        // while a reordered list counts as a change.
        if (guest_subscriptions != newGuestSubscriptions) {
            guest_subscriptions = newGuestSubscriptions
            withChange(CHANGE_GUEST_SUBSCRIPTIONS)
        }

        val newVisibleFacilities = map[FIELD_VISIBLE_FACILITIES] as? List<Long>
        if (visible_facilities != newVisibleFacilities) {
            visible_facilities = newVisibleFacilities
            withChange(CHANGE_VISIBLE_FACILITIES)
        }

        // update default user group flag
        if (isDefaultUserGroupChanged)
            withChange(CHANGE_DEFAULT_USER_GROUP)

        // update default user facility flag
        if (isDefaultUserFacilityChanged)
            withChange(CHANGE_DEFAULT_USER_FACILITY)

        // update default user language flag
        if (isDefaultUserLanguageChanged)
            withChange(CHANGE_DEFAULT_USER_LANGUAGE)



        return this
    }

    /**
     * Returns a lambda so it can be passed as the onError callback. Because the message reads id
     * when an error occurs, it shows the id at failure time.
     */
    private fun logErrorAndNotifyCrashlytics(): (Throwable) -> Unit {
        return {
            Timber.e(it, " error when updating user with id of: $id ")
            FirebaseCrashlytics.getInstance().recordException(
                Throwable(
                    " error when updating user with id of: $id ",
                    it
                )
            )
        }
    }

    /**
     * Only sends the new list through updateFirestoreModel. This method itself does not assign
     * guest_subscriptions or set a change bit.
     */
    fun updateGuestSubscriptions(list: List<Long>) {
        updateFirestoreModel(
            FIELD_GUEST_SUBSCRIPTIONS to list,
            onError = logErrorAndNotifyCrashlytics())
    }

    /**
     * The result is built from only id, the names, the group and the active state. The three
     * document reference values are copied so it points at the same document.
     */
    fun toFlexUser(): FlexUser {
        return FlexUser(id, firstname, lastname, id_group, is_active).apply {
            documentReference = this@DefaultFlexUser.documentReference
            documentReferenceId = this@DefaultFlexUser.documentReferenceId
            documentId = this@DefaultFlexUser.documentId
        }
    }

    /**
     * Data class copy() carries only primary-constructor properties, including changesFlag. Lists
     * and attached objects are shared, not duplicated.
     */
    override fun copyDataModel(): DefaultFlexUser {
        return copy()
    }

    override fun dataChanges(user: DefaultFlexUser?): DataChanges {
        TODO("Not yet implemented")
    }
}
