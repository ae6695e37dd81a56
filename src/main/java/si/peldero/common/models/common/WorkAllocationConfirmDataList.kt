/*
 * Gson maps this payload, which groups several cleanup entries under a single facility id through
 * the keys "id_facility" and "cleanups".
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

data class WorkAllocationConfirmDataList(
    @SerializedName("id_facility")
    val facilityId: Long,
    @SerializedName("cleanups")
    val cleanups: List<WorkAllocationConfirmData>
)
