/*
 * Wraps the auto_assign list of AutoAssignWorkData that Gson reads from a reply.
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

data class AutoAssignCleanupsResponse(@SerializedName("auto_assign")
                                      val autoAssign: List<AutoAssignWorkData>)
