package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName
import si.peldero.common.models.common.DataChanges

/**
 * Trace record stored in Firestore, holding ids, state, message and timestamps under snake_case
 * field names. The map constructor rebuilds a Trace from raw Firestore data. dataChanges compares
 * it with an earlier Trace, usually one made by copyDataModel, and collects one change constant
 * for each field that differs.
 */
data class Trace(
    @get:PropertyName(FIELD_TRACE)
    @set:PropertyName(FIELD_TRACE)
    var id: Long = -1L,

    @get:PropertyName(FIELD_REFERENCE)
    @set:PropertyName(FIELD_REFERENCE)
    var id_ref: String? = null,

    @get:PropertyName(FIELD_RESERVATION)
    @set:PropertyName(FIELD_RESERVATION)
    var id_reservation: Long = -1L,

    @get:PropertyName(FIELD_STATE)
    @set:PropertyName(FIELD_STATE)
    var state: Int = -1,

    @get:PropertyName(FIELD_MESSAGE)
    @set:PropertyName(FIELD_MESSAGE)
    var message: String? = null,

    @get:PropertyName(FIELD_CREATED)
    @set:PropertyName(FIELD_CREATED)
    var created: Timestamp = Timestamp.now(),

    @get:PropertyName(FIELD_UPDATED)
    @set:PropertyName(FIELD_UPDATED)
    var updated: Timestamp = Timestamp.now()
) : ChangedModel<Trace> {

    /**
     * id, id_reservation, state, created and updated use hard casts, so a missing key or wrong
     * type throws. Firestore returns integers as Long, so state is cast to Long and narrowed to
     * Int.
     */
    constructor(map: Map<String, Any?>) : this() {
        this.id = map[FIELD_TRACE] as Long
        this.id_ref = map[FIELD_REFERENCE] as? String
        this.id_reservation = map[FIELD_RESERVATION] as Long
        this.state = (map[FIELD_STATE] as Long).toInt()
        this.message = map[FIELD_MESSAGE] as? String
        this.created = map[FIELD_CREATED] as Timestamp
        this.updated = map[FIELD_UPDATED] as Timestamp
    }

    override fun dataChanges(oldModel: Trace?): DataChanges {
        val changes = DataChanges()
        // With no old model, id, reservation and state are always flagged. Nullable-safe
        // comparisons against null mean a null id_ref or message is not flagged in that case.
        if (oldModel == null || id != oldModel.id) changes.withChange(CHANGE_TRACE)
        if (id_ref != oldModel?.id_ref) changes.withChange(CHANGE_REFERENCE)
        if (oldModel == null || id_reservation != oldModel.id_reservation) changes.withChange(CHANGE_RESERVATION)
        if (oldModel == null || state != oldModel.state) changes.withChange(CHANGE_STATE)
        if (message != oldModel?.message) changes.withChange(CHANGE_MESSAGE)
        if (created != oldModel?.created) changes.withChange(CHANGE_CREATED)
        if (updated != oldModel?.updated) changes.withChange(CHANGE_UPDATED)
        return changes
    }

    /**
     * Gives an independent snapshot for later dataChanges calls, so later edits to this Trace do
     * not alter the baseline.
     */
    override fun copyDataModel(): Trace = copy()

    companion object {
        const val FIELD_TRACE = "id"
        const val FIELD_REFERENCE = "id_ref"
        const val FIELD_RESERVATION = "id_reservation"
        const val FIELD_STATE = "state"
        const val FIELD_MESSAGE = "message"
        const val FIELD_CREATED = "created"
        const val FIELD_UPDATED = "updated"

        // Each constant is a distinct power of two (1 through 64), so several changes can be
        // combined without overlap. For example, message plus state gives 16 + 8 = 24.
        val CHANGE_TRACE = DataChanges(1L)
        val CHANGE_REFERENCE = DataChanges(2L)
        val CHANGE_RESERVATION = DataChanges(4L)
        val CHANGE_STATE = DataChanges(8L)
        val CHANGE_MESSAGE = DataChanges(16L)
        val CHANGE_CREATED = DataChanges(32L)
        val CHANGE_UPDATED = DataChanges(64L)
    }
}
