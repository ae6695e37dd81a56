/*
 * Gson fills id and locale by their JSON names; when a key is absent, id stays null and locale
 * stays empty.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

/**
 * The user's language as the login API returns it. The locale looks like "sl-SI"; callers keep the
 * part before '-'.
 */
class APILanguage {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("locale")
    var locale: String = ""
}
