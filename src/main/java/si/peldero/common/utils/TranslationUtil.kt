/*
 * Serves string resources through an in-memory map. Remote overrides, keyed by resource name, take
 * priority, and each bundled string is cached on its first read.
 */
package si.peldero.common.utils

import android.content.Context
import android.content.res.Resources

import androidx.annotation.StringRes

object TranslationUtil {

    private val map = linkedMapOf<Int, String>()

    fun override(context: Context, translationMap: Map<String, String>) {
        val resources: Resources = context.resources
        val pn: String = context.packageName
        for (translationStringPointer in translationMap) {
            // getIdentifier returns 0 for an unknown name, and takeIf turns that into null, so
            // unknown keys are skipped.
            val translationId: Int? = resources.getIdentifier(translationStringPointer.key, "string", pn)
                    .takeIf { it > 0 }
            if (translationId != null) {
                map[translationId] = translationStringPointer.value
            }
        }
    }

    fun getString(context: Context, @StringRes resId: Int): String {
        // The cached bundled text stays in use after a locale change until clear is called.
        return map[resId] ?: context.getString(resId).also { map[resId] = it }
    }

    fun clear() {
        map.clear()
    }
}
