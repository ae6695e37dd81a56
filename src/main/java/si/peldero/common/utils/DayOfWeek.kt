/*
 * Maps weekdays between two numberings: value runs Monday=1 to Sunday=7, while calendarValue
 * follows java.util.Calendar, where Sunday=1 and Monday=2.
 */
package si.peldero.common.utils

import si.peldero.common.R

enum class DayOfWeek(val value: Int, val calendarValue: Int, val titleResId: Int, val shortTitleResId: Int) {
    MONDAY(1, 2, R.string.monday, R.string.monday_short),
    TUESDAY(2, 3, R.string.tuesday, R.string.tuesday_short),
    WEDNESDAY(3, 4, R.string.wednesday, R.string.wednesday_short),
    THURSDAY(4, 5, R.string.thursday, R.string.thursday_short),
    FRIDAY(5, 6, R.string.friday, R.string.friday_short),
    SATURDAY(6, 7, R.string.saturday, R.string.saturday_short),
    SUNDAY(7, 1, R.string.sunday, R.string.sunday_short);

    companion object {
        /**
         * Both lookups fall back to MONDAY for any unmatched number, so fromValue(0) and
         * fromCalendarValue(8) both return MONDAY instead of failing.
         */
        fun fromValue(value: Int): DayOfWeek = values().firstOrNull { it.value == value } ?: MONDAY
        fun fromCalendarValue(value: Int): DayOfWeek = values().firstOrNull { it.calendarValue == value } ?: MONDAY
    }
}
