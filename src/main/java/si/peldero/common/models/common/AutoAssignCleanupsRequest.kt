/*
 * Request body that auto-assigns one cleanup type in a facility to the listed workers.
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

data class AutoAssignCleanupsRequest(
    @SerializedName("id_facility")
    val facilityId: Long,
    @SerializedName("cleanup_type")
    val cleanupType: Int,
    @SerializedName("ids_workers")
    val workerIds: List<Long>
)
