/*
 * Models one cleanup record as stored in Firestore, with each property bound to a snake_case
 * document key from the companion through PropertyName on both getter and setter. The same keys
 * serve the map constructor, so a document can be read either by reflection or from raw data.
 * Change tracking works in two steps: copyDataModel takes a snapshot, and dataChanges later
 * compares the current values with that snapshot and sets one bit flag per differing field.
 * getCleanupState turns the stored state integer into a CleanupState.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import si.peldero.common.models.common.DataChanges

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, which
 * reflection-based mappers such as Firestore's need before they call the setters. Ids default to
 * -1L, and nullable ones default to null.
 */
data class Cleanup(
    @get:PropertyName(FIELD_CLEANUP) @set:PropertyName(FIELD_CLEANUP)
    var cleanupId: Long = -1L,

    @get:PropertyName(FIELD_CLEANUP_TYPE) @set:PropertyName(FIELD_CLEANUP_TYPE)
    var cleanupTypeId: Long = -1L,

    @get:PropertyName(FIELD_TYPE) @set:PropertyName(FIELD_TYPE)
    var type: Int = DEFAULT_TYPE.type,

    @get:PropertyName(FIELD_STATE) @set:PropertyName(FIELD_STATE)
    var state: Int = DEFAULT_STATE.state,

    @get:PropertyName(FIELD_FACILITY) @set:PropertyName(FIELD_FACILITY)
    var facilityId: Long = -1L,

    @get:PropertyName(FIELD_SPACE) @set:PropertyName(FIELD_SPACE)
    var spaceId: Long? = null,

    @get:PropertyName(FIELD_CREDITS) @set:PropertyName(FIELD_CREDITS)
    var cleaningCredits: Int? = DEFAULT_CLEANING_CREDITS,

    @get:PropertyName(FIELD_ASSIGNED_TO) @set:PropertyName(FIELD_ASSIGNED_TO)
    var assignedToId: Long? = null,

    @get:PropertyName(FIELD_ASSIGNER) @set:PropertyName(FIELD_ASSIGNER)
    var assignerId: Long? = null,

    @get:PropertyName(FIELD_CHECKED_DATE) @set:PropertyName(FIELD_CHECKED_DATE)
    var checked: Timestamp? = null,

    @get:PropertyName(FIELD_COMPLETED_DATE) @set:PropertyName(FIELD_COMPLETED_DATE)
    var completed: Timestamp? = null,

    @get:PropertyName(FIELD_COMPLETED_BY) @set:PropertyName(FIELD_COMPLETED_BY)
    var completedById: Long? = null,

    @get:PropertyName(FIELD_UPDATED_DATE) @set:PropertyName(FIELD_UPDATED_DATE)
    var updated: Timestamp? = null,

    @get:PropertyName(FIELD_UPDATED_BY) @set:PropertyName(FIELD_UPDATED_BY)
    var updatedById: Long? = null
) : ChangedModel<Cleanup> {

    /** Builds a cleanup from raw document data; the id, type, state and facility fields are required. */
    constructor(map : Map<String, Any?>) :
        this(
            cleanupId = map[FIELD_CLEANUP] as Long,
            cleanupTypeId = map[FIELD_CLEANUP_TYPE] as Long,
            type = (map[FIELD_TYPE] as Long).toInt(),
            state = (map[FIELD_STATE] as Long).toInt(),
            facilityId = map[FIELD_FACILITY] as Long,
            spaceId = map[FIELD_SPACE] as? Long,
            cleaningCredits = (map[FIELD_CREDITS] as? Long)?.toInt(),
            assignedToId = map[FIELD_ASSIGNED_TO] as? Long,
            assignerId = map[FIELD_ASSIGNER] as? Long,
            checked = map[FIELD_CHECKED_DATE] as? Timestamp,
            completed = map[FIELD_COMPLETED_DATE] as? Timestamp,
            completedById = map[FIELD_COMPLETED_BY] as? Long,
            updated = map[FIELD_UPDATED_DATE] as? Timestamp,
            updatedById = map[FIELD_UPDATED_BY] as? Long
        )

    // Exclude keeps this derived getter from being written as an extra cleanupState field. A
    // stored state with no matching enum entry, such as 7, falls back to UNCOMPLETED instead of
    // throwing.
    @Exclude
    fun getCleanupState(): CleanupState = CleanupState.values().firstOrNull { it.state == state }
        ?: DEFAULT_STATE

    // The FIELD_ constants are the document keys used by the annotations and by the map
    // constructor, so renaming one changes both reading and writing.
    companion object {
        const val FIELD_CLEANUP = "id_cleanup"
        const val FIELD_CLEANUP_TYPE = "id_cleanup_type"
        const val FIELD_TYPE = "type"
        const val FIELD_STATE = "state"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_SPACE = "id_space"
        const val FIELD_CREDITS = "cleaning_credits"
        /**
         * This is a value rather than a key: it is the default for cleaningCredits.
         */
        const val DEFAULT_CLEANING_CREDITS = 0
        const val FIELD_ASSIGNED_TO = "id_assigned_to"
        const val FIELD_ASSIGNER = "id_assigner"
        const val FIELD_CHECKED_DATE = "checked"
        const val FIELD_COMPLETED_DATE = "completed"
        const val FIELD_COMPLETED_BY = "id_completed_by"
        const val FIELD_UPDATED_DATE = "updated"
        const val FIELD_UPDATED_BY = "id_updated_by"

        /**
         * Each flag gets its own bit, from 0 to 13; for example, CHANGE_STATE is 1L shl 3 = 8. A
         * new field needs the next free bit and a matching check in dataChanges.
         */
        val CHANGE_CLEANUP = DataChanges(1L shl 0)
        val CHANGE_CLEANUP_TYPE = DataChanges(1L shl 1)
        val CHANGE_TYPE = DataChanges(1L shl 2)
        val CHANGE_STATE = DataChanges(1L shl 3)
        val CHANGE_FACILITY = DataChanges(1L shl 4)
        val CHANGE_SPACE = DataChanges(1L shl 5)
        val CHANGE_CREDITS = DataChanges(1L shl 6)
        val CHANGE_ASSIGNED_TO = DataChanges(1L shl 7)
        val CHANGE_ASSIGNER = DataChanges(1L shl 8)
        val CHANGE_CHECKED_DATE = DataChanges(1L shl 9)
        val CHANGE_COMPLETED_DATE = DataChanges(1L shl 10)
        val CHANGE_COMPLETED_BY = DataChanges(1L shl 11)
        val CHANGE_UPDATED_DATE = DataChanges(1L shl 12)
        val CHANGE_UPDATED_BY = DataChanges(1L shl 13)

        /**
         * These act as the property defaults, and DEFAULT_STATE is also the fallback in
         * getCleanupState.
         */
        val DEFAULT_TYPE = SpacesType.Workday
        val DEFAULT_STATE = CleanupState.UNCOMPLETED
    }

    // The data class copy is a separate instance, so later var assignments on this object leave it
    // untouched, and it can serve as the old argument to dataChanges.
    override fun copyDataModel(): Cleanup = copy()

    // With a null old, the five non-null fields are always flagged, but each nullable field is
    // flagged only when it is currently non-null. For example, spaceId null gives null != null,
    // which is false.
    override fun dataChanges(old: Cleanup?): DataChanges {
        val changes = DataChanges()
        if (old == null || cleanupId != old.cleanupId) {
            changes.withChange(CHANGE_CLEANUP)
        }
        if (old == null || cleanupTypeId != old.cleanupTypeId) {
            changes.withChange(CHANGE_CLEANUP_TYPE)
        }
        if (old == null || type != old.type) {
            changes.withChange(CHANGE_TYPE)
        }
        if (old == null || state != old.state) {
            changes.withChange(CHANGE_STATE)
        }
        if (old == null || facilityId != old.facilityId) {
            changes.withChange(CHANGE_FACILITY)
        }
        // old?.spaceId is null when old is null, so the null-safe comparison also covers the
        // missing-snapshot case.
        if (spaceId != old?.spaceId) {
            changes.withChange(CHANGE_SPACE)
        }
        if (cleaningCredits != old?.cleaningCredits) {
            changes.withChange(CHANGE_CREDITS)
        }
        if (assignedToId != old?.assignedToId) {
            changes.withChange(CHANGE_ASSIGNED_TO)
        }
        if (assignerId != old?.assignerId) {
            changes.withChange(CHANGE_ASSIGNER)
        }
        // != calls equals, so two distinct Timestamp objects for the same instant count as
        // unchanged.
        if (checked != old?.checked) {
            changes.withChange(CHANGE_CHECKED_DATE)
        }
        if (completed != old?.completed) {
            changes.withChange(CHANGE_COMPLETED_DATE)
        }
        if (completedById != old?.completedById) {
            changes.withChange(CHANGE_COMPLETED_BY)
        }
        if (updated != old?.updated) {
            changes.withChange(CHANGE_UPDATED_DATE)
        }
        if (updatedById != old?.updatedById) {
            changes.withChange(CHANGE_UPDATED_BY)
        }
        return changes
    }
}
