/*
 * Gson model pairing a cleanup type code and its id with a list of cleanup users, read from
 * snake_case JSON keys.
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

data class WorkAllocationCleanupType (
    @SerializedName("cleanup_type")
    val cleanupType: Int,
    @SerializedName("id_cleanup_type")
    val cleanupTypeId: Long,
    @SerializedName("cleanup_users")
    val cleanupUsers: List<CleanupUser>
)
