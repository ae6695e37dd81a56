/*
 * Gson body with one string serialized under "id", empty by default.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

class CheckPasswordIdDataRequest(
    @SerializedName("id")
    var id: String = ""
)
