/*
 * Gson maps the "userfiles" JSON object into a string-keyed map, left null when absent.
 */
package si.peldero.network.api

import com.google.gson.annotations.SerializedName
import si.peldero.common.models.UserFile

data class UploadFileResponse(@SerializedName("userfiles") val userFiles: Map<String, UserFile>?) {

}
