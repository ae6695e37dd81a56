/*
 * Maps months between value, numbered 1 to 12, and calendarValue, numbered 0 to 11 like the
 * java.util.Calendar month constants, each with a title string resource.
 */
package si.peldero.common.utils

import si.peldero.common.R

enum class MonthOfYear(val value: Int, val calendarValue: Int, val titleResId: Int) {
    JANUARY(1, 0, R.string.generic_months_january),
    FEBRUARY(2, 1, R.string.generic_months_february),
    WEDNESDAY(3, 2, R.string.generic_months_march),
    THURSDAY(4, 3, R.string.generic_months_april),
    FRIDAY(5, 4, R.string.generic_months_may),
    SATURDAY(6, 5, R.string.generic_months_june),
    JULY(7, 6, R.string.generic_months_july),
    AUGUST(8, 7, R.string.generic_months_august),
    SEPTEMBER(9, 8, R.string.generic_months_september),
    OCTOBER(10, 9, R.string.generic_months_october),
    NOVEMBER(11, 10, R.string.generic_months_november),
    DECEMBER(12, 11, R.string.generic_months_december);

    companion object {
        /**
         * For example, fromCalendarValue(2) returns the constant whose value is 3. Any number
         * outside the range falls back to JANUARY.
         */
        fun fromValue(value: Int): MonthOfYear = values().firstOrNull { it.value == value } ?: JANUARY
        fun fromCalendarValue(value: Int): MonthOfYear = values().firstOrNull { it.calendarValue == value } ?: JANUARY
    }
}
