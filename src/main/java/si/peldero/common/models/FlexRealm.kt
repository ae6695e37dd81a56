/*
 * Maps a realm document from a Firestore-style map into typed fields and records which fields were
 * set or changed by passing per-field bits to withChange. The map constructor builds a fresh
 * instance and reports each field that arrived non-null or non-empty. parseData updates an
 * existing instance in place and reports only fields whose new value differs from the current one.
 * Absent or wrongly typed fields fall back to null or an empty collection through safe casts,
 * except reservation attribute values, which are hard cast.
 */
package si.peldero.common.models

import com.google.firebase.firestore.Exclude
import si.peldero.common.models.common.IChanges

/**
 * Firestore: /realms/{id}
 */
data class FlexRealm(
    var icon: String? = null,
    var title: String? = null,
    var settings: Map<String, String> = emptyMap(),
    var assignment_settings: Map<String, Map<String, String>> = emptyMap(),
    var assignment_types: List<String> = emptyList(),
    var assignment_states: Map<String, String> = emptyMap(),
    var reservation_attributes: Map<String, GuestAttribute> = emptyMap(),
    override var changesFlag: Long = 0
) : FirestoreModel<FlexRealm>(), IChanges {

    /**
     * secondary constructor for Firestore
     */
    constructor(map: Map<String, Any?>) : this(
        map[FIELD_ICON] as? String,
        map[FIELD_TITLE] as? String,
        map[FIELD_SETTINGS] as? Map<String, String> ?: emptyMap(),
        map[FIELD_ASSIGNMENT_SETTINGS] as? Map<String, Map<String, String>> ?: emptyMap(),
        map[FIELD_ASSIGNMENT_TYPES] as? List<String> ?: emptyList(),
        map[FIELD_ASSIGNMENT_STATES] as? Map<String, String> ?: emptyMap(),
        (map[FIELD_RESERVATION_ATTRIBUTES] as? Map<String, Any?>)?.map {
            // Each entry value must itself be a map, or this cast throws; a missing or non-map
            // top-level field instead yields an empty map.
            it.key to GuestAttribute(it.value as Map<String, String>)
        }?.toMap() ?: emptyMap()
    ) {
        // The primary constructor has already assigned the fields, so these checks test for null
        // and empty rather than compare with earlier values; a map holding only a title reports
        // just CHANGE_TITLE.
        if (icon != null) withChange(CHANGE_ICON)
        if (title != null) withChange(CHANGE_TITLE)
        if (settings.isNotEmpty()) withChange(CHANGE_SETTINGS)
        if (assignment_settings.isNotEmpty()) withChange(CHANGE_ASSIGNMENT_SETTINGS)
        if (assignment_types.isNotEmpty()) withChange(CHANGE_ASSIGNMENT_TYPES)
        if (assignment_states.isNotEmpty()) withChange(CHANGE_ASSIGNMENT_STATES)
        if (reservation_attributes.isNotEmpty()) withChange(CHANGE_RESERVATION_ATTRIBUTES)
    }

    /**
     * Reuses this instance for a newer snapshot and returns it. Each block compares by equality
     * and calls withChange only on a difference, so reparsing identical data reports no field
     * bits. A field removed from the map resets to null or empty and counts as a change.
     */
    override fun parseData(map: Map<String, Any?>): FlexRealm {

        val newIcon = map[FIELD_ICON] as? String
        if (icon != newIcon) {
            icon = newIcon
            withChange(CHANGE_ICON)
        }

        val newTitle = map[FIELD_TITLE] as? String
        if (title != newTitle) {
            title = newTitle
            withChange(CHANGE_TITLE)
        }

        val newSettings = map[FIELD_SETTINGS] as? Map<String, String> ?: emptyMap()
        if (settings != newSettings) {
            settings = newSettings
            withChange(CHANGE_SETTINGS)
        }

        val newAssignmentSettings = map[FIELD_ASSIGNMENT_SETTINGS] as? Map<String, Map<String, String>> ?: emptyMap()
        if (assignment_settings != newAssignmentSettings) {
            assignment_settings = newAssignmentSettings
            withChange(CHANGE_ASSIGNMENT_SETTINGS)
        }

        val newAssignmentTypes = map[FIELD_ASSIGNMENT_TYPES] as? List<String> ?: emptyList()
        if (assignment_types != newAssignmentTypes) {
            assignment_types = newAssignmentTypes
            withChange(CHANGE_ASSIGNMENT_TYPES)
        }

        val newAssignmentStates = map[FIELD_ASSIGNMENT_STATES] as? Map<String, String> ?: emptyMap()
        if (assignment_states != newAssignmentStates) {
            assignment_states = newAssignmentStates
            withChange(CHANGE_ASSIGNMENT_STATES)
        }

        val newReservationAttributes = (map[FIELD_RESERVATION_ATTRIBUTES] as? Map<String, Any?>)?.map {
            it.key to GuestAttribute(it.value as Map<String, String>)
        }?.toMap() ?: emptyMap()
        if (reservation_attributes != newReservationAttributes) {
            reservation_attributes = newReservationAttributes
            withChange(CHANGE_RESERVATION_ATTRIBUTES)
        }

        return this
    }

    @Exclude
    fun getReservationAttribute(id: Long): GuestAttribute? {
        // Keys are stored as strings, so id 12 looks up the key "12". @Exclude keeps this getter
        // out of Firestore's object mapping.
        return reservation_attributes[id.toString()]
    }

    /**
     * static objects
     */

    companion object {

        // FIRESTORE COLLECTION
        const val COLLECTION = "realms"

        // FIELDS
        const val FIELD_ICON = "icon"
        const val FIELD_TITLE = "title"
        const val FIELD_SETTINGS = "settings"
        const val FIELD_ASSIGNMENT_SETTINGS = "assignment_settings"
        const val FIELD_ASSIGNMENT_TYPES = "assignment_types"
        const val FIELD_ASSIGNMENT_STATES = "assignment_states"
        const val FIELD_RESERVATION_ATTRIBUTES = "reservation_attributes"

        // CHANGE OBSERVE BITMASK
        const val CHANGE_ICON = 1L shl 0
        const val CHANGE_TITLE = 1L shl 1
        const val CHANGE_SETTINGS = 1L shl 3
        const val CHANGE_ASSIGNMENT_SETTINGS = 1L shl 4
        const val CHANGE_ASSIGNMENT_TYPES = 1L shl 5
        const val CHANGE_ASSIGNMENT_STATES = 1L shl 6
        const val CHANGE_RESERVATION_ATTRIBUTES = 1L shl 7
    }
}
