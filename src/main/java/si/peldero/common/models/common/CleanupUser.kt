/*
 * Gson model linking a user id to a user type, which defaults to 1.
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

data class CleanupUser(
    @SerializedName("user_type") val userType: Int = 1,
    @SerializedName("id_user") val userId: Long
)
