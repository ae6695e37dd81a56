/*
 * Carries a today flag and an age; the date argument is not stored.
 */
package si.peldero.facility.util

import java.util.Date

class Birthday(date: Date, val isToday: Boolean, val age: Int)
