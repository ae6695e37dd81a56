/*
 * Holds the space fields copied into an audit, each mapped to its stored name. Every field has a
 * default, so the class can also be built with no arguments.
 */
package si.peldero.common.models

import com.google.firebase.firestore.PropertyName

data class WorkOrderAuditSpace(
    @get:PropertyName("cleanness") @set:PropertyName("cleanness") var cleanness: String? = null,
    @get:PropertyName("status") @set:PropertyName("status") var status: String? = null,
    @get:PropertyName("calculated_status") @set:PropertyName("calculated_status") var calculatedStatus: Int = 0,
    @get:PropertyName("attributes") @set:PropertyName("attributes") var attributes: List<String> = emptyList()
) {
    companion object {
        const val COLLECTION = "spaces"
        const val FIELD_CLEANNESS = "cleanness"
        const val FIELD_STATUS = "status"
        const val FIELD_CALCULATED_STATUS = "calculated_status"
        const val FIELD_ATTRIBUTES = "attributes"

        fun new(space: Space) = WorkOrderAuditSpace(
            cleanness = space.cleanness,
            status = space.status,
            calculatedStatus = space.calculatedStatus,
            attributes = space.attributes?.toList() ?: emptyList()
        )
    }
}
