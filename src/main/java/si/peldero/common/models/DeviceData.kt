/*
 * Holds device brand, model, device name, OS release and app version for Gson; appVersion is read
 * and written under the key "data_state".
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

class DeviceData (
    @SerializedName("brand")
    var brand: String = "",

    @SerializedName("model")
    var model: String = "",

    @SerializedName("device")
    var device: String = "",

    @SerializedName("os_release")
    var os_release: String = "",

    @SerializedName("data_state")
    var appVersion: String = ""
)
