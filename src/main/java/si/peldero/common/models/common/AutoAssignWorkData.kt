/*
 * Gson model that links a user, a space and a cleanup with the cleanup's type id and type code,
 * plus a count of cleaning credits.
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

data class AutoAssignWorkData(
    @SerializedName("id_user") val userId: Long,
    @SerializedName("id_space") val spaceId: Long,
    @SerializedName("id_cleanup") val cleanupId: Long,
    @SerializedName("id_cleanup_type") val cleanupTypeId: Long,
    @SerializedName("cleanup_type") val cleanupType: Int,
    @SerializedName("cleaning_credits") val cleaningCredits: Int,
)
