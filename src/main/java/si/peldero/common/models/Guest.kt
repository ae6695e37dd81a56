/*
 * Defines the guest record that is stored in and read from Firestore, with every property bound to
 * a fixed document field name through PropertyName on both getter and setter. A guest is built
 * either by Firestore through the default-valued constructor or from a raw map. As a ChangedModel
 * it can copy itself and compare itself against another guest, producing a DataChanges value made
 * of one bit flag per property. Each FIELD constant in the companion is paired with a CHANGE
 * constant holding that property's bit.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName
import si.peldero.common.models.common.DataChanges

/**
 * Every parameter has a default so Firestore can create an empty instance and fill it via setters;
 * created and updated take the time of construction, so two default instances usually differ
 * there.
 */
data class Guest(
    @get:PropertyName(FIELD_GUEST)
    @set:PropertyName(FIELD_GUEST)
    var id: Long = -1,
    @get:PropertyName(FIELD_FIRST_NAME)
    @set:PropertyName(FIELD_FIRST_NAME)
    var firstname: String? = "",
    @get:PropertyName(FIELD_LAST_NAME)
    @set:PropertyName(FIELD_LAST_NAME)
    var lastname: String? = null,
    @get:PropertyName(FIELD_BIRTH_DATE)
    @set:PropertyName(FIELD_BIRTH_DATE)
    var birth_date: Timestamp? = null,
    @get:PropertyName(FIELD_EMAIL)
    @set:PropertyName(FIELD_EMAIL)
    var email: String? = "",
    @get:PropertyName(FIELD_COUNTRY)
    @set:PropertyName(FIELD_COUNTRY)
    var country: String? = null,
    @get:PropertyName(FIELD_LANGUAGE)
    @set:PropertyName(FIELD_LANGUAGE)
    var language: String? = null,
    @get:PropertyName(FIELD_NATIONALITY)
    @set:PropertyName(FIELD_NATIONALITY)
    var nationality: String? = null,
    @get:PropertyName(FIELD_IS_ADULT)
    @set:PropertyName(FIELD_IS_ADULT)
    var is_adult: Boolean? = null,
    @get:PropertyName(FIELD_ATTRIBUTES)
    @set:PropertyName(FIELD_ATTRIBUTES)
    var attributes: List<Int> = listOf(),
    @get:PropertyName(FIELD_CREATED)
    @set:PropertyName(FIELD_CREATED)
    var created: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_UPDATED)
    @set:PropertyName(FIELD_UPDATED)
    var updated: Timestamp = Timestamp.now(),
) : ChangedModel<Guest> {

    /**
     * Keys map to the FIELD constants' values. id, created and updated use hard casts, so a
     * missing or wrongly typed value throws. The other fields use safe casts and become null, and
     * attributes becomes an empty list. The list cast does not check element types.
     */
    constructor(map: Map<String, Any?>) : this(
        map["id"] as Long,
        map["firstname"] as? String,
        map["lastname"] as? String,
        map[FIELD_BIRTH_DATE] as? Timestamp,
        map["email"] as? String,
        map[FIELD_COUNTRY] as? String,
        map[FIELD_LANGUAGE] as? String,
        map[FIELD_NATIONALITY] as? String,
        map[FIELD_IS_ADULT] as? Boolean,
        map[FIELD_ATTRIBUTES] as? List<Int> ?: listOf(),
        map[FIELD_CREATED] as Timestamp,
        map[FIELD_UPDATED] as Timestamp,
    )

    /**
     * copy() is shallow, so the copy shares the same attributes list instance.
     */
    override fun copyDataModel(): Guest =
        copy()

    /**
     * Each property is compared with equals and its bit is passed to withChange when they differ.
     * With a null compare, every side value becomes null, so id and the other non-null properties
     * are always flagged, while properties that are null here are not.
     */
    override fun dataChanges(compare: Guest?): DataChanges =
        DataChanges().apply {
            if (id != compare?.id)
                withChange(CHANGE_GUEST)
            if (firstname != compare?.firstname)
                withChange(CHANGE_FIRST_NAME)
            if (lastname != compare?.lastname)
                withChange(CHANGE_LAST_NAME)
            if (birth_date != compare?.birth_date)
                withChange(CHANGE_BIRTH_DATE)
            if (email != compare?.email)
                withChange(CHANGE_EMAIL)
            if (country != compare?.country)
                withChange(CHANGE_COUNTRY)
            if (language != compare?.language)
                withChange(CHANGE_LANGUAGE)
            if (nationality != compare?.nationality)
                withChange(CHANGE_NATIONALITY)
            if (is_adult != compare?.is_adult)
                withChange(CHANGE_IS_ADULT)
            // Lists compare by content, so [1, 2] against a separate [1, 2] adds no flag.
            if (attributes != compare?.attributes)
                withChange(CHANGE_ATTRIBUTES)
            if (created != compare?.created)
                withChange(CHANGE_CREATED)
            if (updated != compare?.updated)
                withChange(CHANGE_UPDATED)
        }


    /**
     * Each CHANGE value uses its own bit, numbered 0 to 11 in declaration order. For example,
     * email is 1 shl 4 = 16 and updated is 1 shl 11 = 2048.
     */
    companion object {

        /**
         * Used both in the PropertyName annotations and as the key in the map constructor, so
         * changing it renames the stored field in both places.
         */
        const val FIELD_GUEST                   = "id"
        val CHANGE_GUEST                        = DataChanges(1.shl(0).toLong())

        const val FIELD_FIRST_NAME              = "firstname"
        val CHANGE_FIRST_NAME                   = DataChanges(1.shl(1).toLong())

        const val FIELD_LAST_NAME               = "lastname"
        val CHANGE_LAST_NAME                    = DataChanges(1.shl(2).toLong())

        const val FIELD_BIRTH_DATE              = "birth_date"
        val CHANGE_BIRTH_DATE                   = DataChanges(1.shl(3).toLong())

        const val FIELD_EMAIL                   = "email"
        val CHANGE_EMAIL                        = DataChanges(1.shl(4).toLong())

        const val FIELD_COUNTRY                 = "country"
        val CHANGE_COUNTRY                      = DataChanges(1.shl(5).toLong())

        const val FIELD_LANGUAGE                = "language"
        val CHANGE_LANGUAGE                     = DataChanges(1.shl(6).toLong())

        const val FIELD_NATIONALITY             = "nationality"
        val CHANGE_NATIONALITY                  = DataChanges(1.shl(7).toLong())

        const val FIELD_IS_ADULT                = "is_adult"
        val CHANGE_IS_ADULT                     = DataChanges(1.shl(8).toLong())

        const val FIELD_ATTRIBUTES              = "attributes"
        val CHANGE_ATTRIBUTES                   = DataChanges(1.shl(9).toLong())

        const val FIELD_CREATED                 = "created"
        val CHANGE_CREATED                      = DataChanges(1.shl(10).toLong())

        const val FIELD_UPDATED                 = "updated"
        val CHANGE_UPDATED                      = DataChanges(1.shl(11).toLong())
    }
}
