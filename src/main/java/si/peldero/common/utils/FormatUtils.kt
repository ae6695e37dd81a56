/*
 * Formats and parses dates with SimpleDateFormat patterns in the default locale, and renders a
 * compact elapsed-time label for a Firebase Timestamp. The Timestamp and Calendar overloads
 * convert to Date and share one formatting path, and JsonUtil uses these patterns for its date
 * converters.
 */
package si.peldero.common.utils

import android.content.Context

import com.google.firebase.Timestamp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import si.peldero.common.R

/**
 * Utility for common formatting methods.
 */
object FormatUtils {
    const val BASE_FORMAT = "yyyy-MM-dd"
    const val API_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
    /**
     * Differs from API_FORMAT only by the milliseconds field.
     */
    const val CALENDAR_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    const val DATE_TIME_FORMAT = "dd.MM.yy HH:mm"
    const val DATE_TIME_FORMAT_FULL = "dd.MM.yyyy HH:mm"
    const val DATE_TIME_FORMAT_SHORT = "dd.MM HH:mm"

    const val DATE_FORMAT = "dd.MM.yy"
    const val DATE_FORMAT_FULL = "dd.MM.yyyy"
    const val DATE_FORMAT_SHORT = "dd.MM"

    const val TIME_FORMAT_FULL = "HH:mm:ss"
    const val TIME_FORMAT_SHORT = "HH:mm"
    const val TIME_FORMAT = "HH:mm"

    const val DATE_YEAR_MONTH_DAY = "yyyy.MM.dd"

    /**
     * Format a date to a given [format].
     */
    fun formatDate(format: String, timestamp: Timestamp): String {
        return formatDate(format, timestamp.toDate())
    }

    fun formatDate(format: String, calendar: Calendar): String {
        return formatDate(format, calendar.time)
    }

    fun formatDate(format: String, date: Date): String {
        // A new SimpleDateFormat is built on each call, because the class is not thread-safe; the
        // default locale means a change made through MyContextWrapper affects the output.
        return SimpleDateFormat(format, Locale.getDefault()).format(date)
    }

    fun parseDate(format: String, value: String): Date {
        // Throws ParseException when the value does not match the pattern.
        return SimpleDateFormat(format, Locale.getDefault()).apply {
            calendar = Calendar.getInstance()
        }.parse(value)
    }

    fun formatTimeAgo(context: Context, timestamp: Timestamp): String {
        val sentDate = Calendar.getInstance()
        sentDate.time = timestamp.toDate()

        val now = Calendar.getInstance()

        var diff = now.timeInMillis - sentDate.timeInMillis

        // Picks the largest unit that fits: 45 minutes gives "45m", 90 minutes gives "1h 30m",
        // exactly 2 hours gives "2h", and 50 hours gives "2d", since days are truncated.
        var formattedTime = if (diff < TimeUnit.HOURS.toMillis(1)) {
            TimeUnit.MILLISECONDS.toMinutes(diff).toString() + "m"
        } else if (diff < TimeUnit.DAYS.toMillis(1)) {
            val hours = TimeUnit.MILLISECONDS.toHours(diff)
            // Subtracting the whole hours leaves only the minute remainder, so 90 minutes becomes
            // 1 hour plus 30 minutes.
            diff -= TimeUnit.HOURS.toMillis(hours)

            val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
            if (minutes == 0L) {
                hours.toString() + "h"
            } else {
                String.format("%sh %sm", hours, minutes)
            }
        } else {
            TimeUnit.MILLISECONDS.toDays(diff).toString() + "d"
        }

        // The suffix comes from TranslationUtil, so a server override of generic_ago replaces the
        // bundled text.
        formattedTime = String.format("%s %s", formattedTime, TranslationUtil.getString(context, R.string.generic_ago))
        return formattedTime
    }
}
