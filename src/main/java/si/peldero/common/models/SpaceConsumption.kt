/*
 * Describes one record of addon items consumed in a space, stored as a document in the
 * space_consumptions Firestore collection with snake_case field names taken from the companion
 * constants. A record is built locally by new(), which fills the user and facility from shared
 * preferences, or rebuilt from a raw document map by the secondary constructor or by parseData on
 * an existing instance. getAddonType turns the stored integer addon id back into an AddonType.
 */
package si.peldero.common.models

import android.content.SharedPreferences
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId

/**
 * Ids default to -1 when unset, and updated starts equal to created, so a fresh instance looks
 * unmodified.
 */
data class SpaceConsumption(
    @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID) var id : Long = -1L,
    @get:PropertyName(FIELD_USER) @set:PropertyName(FIELD_USER) var userId : Long = -1L,
    @get:PropertyName(FIELD_ADDON_TYPE) @set:PropertyName(FIELD_ADDON_TYPE) var addonId : Int = DEFAULT_ADDON_TYPE.id,
    @get:PropertyName(FIELD_FACILITY) @set:PropertyName(FIELD_FACILITY) var facilityId : Long = -1L,
    @get:PropertyName(FIELD_SPACE) @set:PropertyName(FIELD_SPACE) var spaceId: Long = -1L,
    @get:PropertyName(FIELD_RESERVATION) @set:PropertyName(FIELD_RESERVATION) var reservationId: Long? = null,
    @get:PropertyName(FIELD_CREATED_DATE) @set:PropertyName(FIELD_CREATED_DATE) var created: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_UPDATED_DATE) @set:PropertyName(FIELD_UPDATED_DATE) var updated : Timestamp = created,
    @get:PropertyName(FIELD_DELETED_BY) @set:PropertyName(FIELD_DELETED_BY) var deletedById: Long? = null,
    @get:PropertyName(FIELD_ADDON_ITEMS) @set:PropertyName(FIELD_ADDON_ITEMS) var addonItems: Map<String, Int> = emptyMap(),
    @get:PropertyName(FIELD_SYNC_FLAG) @set:PropertyName(FIELD_SYNC_FLAG) var syncFlag: Int = 0
): FirestoreModel<SpaceConsumption>() {
    companion object {
        const val COLLECTION = "space_consumptions"

        const val FIELD_ID = "id"
        const val FIELD_USER = "id_user"
        const val FIELD_ADDON_TYPE = "id_addon"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_SPACE = "id_space"
        const val FIELD_RESERVATION = "id_reservation"
        const val FIELD_CREATED_DATE = "created"
        const val FIELD_UPDATED_DATE = "updated"
        const val FIELD_DELETED_BY = "id_deleter"
        const val FIELD_ADDON_ITEMS = "addon_items"
        const val FIELD_SYNC_FLAG = "sync_flag"

        val DEFAULT_ADDON_TYPE = AddonType.MINIBAR

        fun new(addonType: AddonType, spaceId: Long,
                reservationId: Long? = null, addonItems: Map<String, Int> = mapOf(),
                sharedPreferences: SharedPreferences): SpaceConsumption {
            // One Timestamp feeds the id, created and updated, so all three agree; a creation at
            // 5000 ms gives id -5000 and equal dates. The addon items are copied, so later changes
            // to the caller's map do not reach the record.
            val now = Timestamp.now()

            // Negative creation time serves as a temporary local id
            return SpaceConsumption(
                now.toDate().time * -1,
                getUserId(sharedPreferences),
                addonType.id,
                getSelectedFacilityId(sharedPreferences),
                spaceId,
                reservationId,
                now,
                now,
                addonItems = addonItems.toMutableMap(),
                syncFlag = 3
            )
        }
    }

    /**
     * Firestore returns whole numbers as Long, hence the Long casts before toInt. A missing or
     * wrongly typed required field throws, while reservation and deleter fall back to null, and a
     * missing addon map falls back to an empty one. Item counts accept any Number, so 2.0 becomes
     * 2.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, Any?>) : this(
        map[FIELD_ID] as Long,
        map[FIELD_USER] as Long,
        (map[FIELD_ADDON_TYPE] as Long).toInt(),
        map[FIELD_FACILITY] as Long,
        map[FIELD_SPACE] as Long,
        map[FIELD_RESERVATION] as? Long,
        map[FIELD_CREATED_DATE] as Timestamp,
        map[FIELD_UPDATED_DATE] as Timestamp,
        map[FIELD_DELETED_BY] as? Long,
        (map[FIELD_ADDON_ITEMS] as? Map<String, Any?>)?.mapValues { (it.value as Number).toInt() } ?: emptyMap(),
        (map[FIELD_SYNC_FLAG] as Long).toInt()
    )

    @Suppress("UNCHECKED_CAST")
    @Throws(Exception::class)
    override fun parseData(data: Map<String, Any?>): SpaceConsumption {
        // Overwrites this instance in place and returns it; a failed cast partway leaves the
        // fields assigned before it already changed.
        id = data[FIELD_ID] as Long
        userId = data[FIELD_USER] as Long
        addonId = (data[FIELD_ADDON_TYPE] as Long).toInt()
        facilityId = data[FIELD_FACILITY] as Long
        spaceId = data[FIELD_SPACE] as Long
        reservationId = data[FIELD_RESERVATION] as? Long
        created = data[FIELD_CREATED_DATE] as Timestamp
        updated = data[FIELD_UPDATED_DATE] as Timestamp
        deletedById = data[FIELD_DELETED_BY] as? Long
        addonItems = (data[FIELD_ADDON_ITEMS] as? Map<String, Any?>)?.mapValues { (it.value as Number).toInt() } ?: emptyMap()
        syncFlag = (data[FIELD_SYNC_FLAG] as Long).toInt()

        return this
    }


    @Exclude
    fun getAddonType(): AddonType {
        return AddonType.get(addonId) ?: DEFAULT_ADDON_TYPE
    }

    data class Model(
        val id: Long,
        var quantity: Int = 0,
        val price: Double = 0.0,
        val name: String
    )
}
