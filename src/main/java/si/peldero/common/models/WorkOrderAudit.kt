/*
 * Builds an audit record of a cleaning step, with each property's getter and setter mapped to a
 * stored field name that the companion also keeps as constants. The factory new takes the user id
 * and selected facility id from shared preferences and copies a snapshot of the given space. The
 * audit therefore keeps the space's values as they were when it was built.
 */
package si.peldero.common.models

import android.content.SharedPreferences
import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId

data class WorkOrderAudit (
    @get:PropertyName("type") @set:PropertyName("type") var type: Int,
    @get:PropertyName("state") @set:PropertyName("state") var state: Int,
    @get:PropertyName("id_user") @set:PropertyName("id_user") var userId: Long,
    @get:PropertyName("id_facility") @set:PropertyName("id_facility") var facilityId: Long,
    @get:PropertyName("id_reference") @set:PropertyName("id_reference") var referenceId: Long,
    @get:PropertyName("space") @set:PropertyName("space") var space: WorkOrderAuditSpace,
    @get:PropertyName("start_timestamp") @set:PropertyName("start_timestamp") var timestamp: Timestamp
) : FirestoreModel<WorkOrderAudit>() {
    companion object {
        const val COLLECTION = "work_order_audits"
        const val FIELD_TYPE = "type"
        const val FIELD_STATE = "state"
        const val FIELD_USER = "id_user"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_REFERENCE = "id_reference"
        const val FIELD_SPACE = "space"
        const val FIELD_START_TIME = "start_timestamp"

        /**
         * start defaults to the current time at the call, and callers can pass a different one. It
         * is stored as start_timestamp even though the property is named timestamp.
         */
        fun new(cleaningType: CleaningType, cleaningProgressState: CleaningProgressState, referenceId: Long, space: Space,
                sharedPreferences: SharedPreferences, start: Timestamp = Timestamp.now()) = WorkOrderAudit(
            type = cleaningType.type,
            state = cleaningProgressState.state,
            userId = sharedPreferences.getUserId(),
            facilityId = sharedPreferences.getSelectedFacilityId(),
            referenceId = referenceId,
            space = WorkOrderAuditSpace.new(space),
            timestamp = start
        )
    }

    override fun parseData(map: Map<String, Any?>): WorkOrderAudit {
        return this
    }
}
