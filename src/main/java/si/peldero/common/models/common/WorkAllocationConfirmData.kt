/*
 * Gson maps this cleanup entry, pairing a cleanup id with its list of cleanup types through the
 * JSON keys "id_cleanup" and "cleanup_types".
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

data class WorkAllocationConfirmData(
    @SerializedName("id_cleanup")
    val cleanupId: Long,
    @SerializedName("cleanup_types")
    val cleanupTypes: List<WorkAllocationCleanupType>
)
