/*
 * Forces an app context to a chosen language by rewriting its resource configuration and the JVM
 * default locale, then wraps that same context. Each branch on API level N picks between the
 * locale list and the single locale field.
 */
package si.peldero.common.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build

import java.util.Locale

class MyContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, language: String): ContextWrapper {
            val config = context.resources.configuration
            // From API N the configuration holds a locale list, and its first entry is the current
            // language.
            val sysLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getSystemLocale(config)
            } else {
                getSystemLocaleLegacy(config)
            }

            // An empty language, or one that matches the current locale, leaves everything
            // untouched.
            if (language != "" && sysLocale.language != language) {
                val locale = Locale(language)
                // Also changes the JVM default, which FormatUtils reads for its date patterns.
                Locale.setDefault(locale)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(config, locale)
                } else {
                    setSystemLocaleLegacy(config, locale)
                }
                // The change is made in place on the passed context's resources, and the returned
                // wrapper shares them.
                context.resources.updateConfiguration(config, context.resources.displayMetrics)
            }

            return MyContextWrapper(context)
        }

        fun getSystemLocaleLegacy(config: Configuration): Locale {
            return config.locale
        }

        fun getSystemLocale(config: Configuration): Locale {
            return config.locales[0]
        }

        fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
            config.locale = locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun setSystemLocale(config: Configuration, locale: Locale) {
            config.setLocale(locale)
        }
    }

}
