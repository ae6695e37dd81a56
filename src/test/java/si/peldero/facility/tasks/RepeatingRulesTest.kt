/*
 * Checks the labels that TaskRepeatingDialog's companion builds for a repetition and for its end,
 * using the application context for string resources. The weekly label uses localized short day
 * names, so the expected text is built from the same resources instead of being written out.
 */
package si.peldero.facility.tasks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import si.peldero.common.models.Assignment.Repeating
import si.peldero.common.utils.DayOfWeek
import si.peldero.facility.AppTest
import si.peldero.facility.tasks.add.details.TaskRepeatingDialog.Companion.getRepeatingEndTypeText
import si.peldero.facility.tasks.add.details.TaskRepeatingDialog.Companion.getRepeatingTypeText

/** The texts the editor shows for each repetition and its end. */
class RepeatingRulesTest : AppTest() {

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The second argument is passed as null in every case here.
     */
    private fun text(r: Repeating?) = getRepeatingTypeText(context, null, r)

    @Test
    fun repetitionTexts() {
        assertEquals("Does not repeat", text(null))
        // A periodic repetition is labelled from numOfDays alone.
        assertEquals("Every 3 days", text(Repeating(Repeating.Type.PERIODICALLY, numOfDays = 3)))
        val tueThu = listOf(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY)
        // Two days in a list come out joined by ", and " after the interval.
        val weekly = text(Repeating(Repeating.Type.WEEKLY, every = 2, daysOfWeek = tueThu))
        assertEquals("Every 2 weeks " + context.getString(si.peldero.facility.R.string.tuesday_short) + ", and " +
            context.getString(si.peldero.facility.R.string.thursday_short), weekly)
        // dayOfMonth accepts the word "last" as well as a number. The monthly texts show an
        // interval of 1 when "every" is not given.
        assertEquals("Every 1 months last day", text(Repeating(Repeating.Type.MONTHLY, dayOfMonth = "last")))
        assertEquals("Every 1 months 15 day", text(Repeating(Repeating.Type.MONTHLY, dayOfMonth = 15)))
        assertEquals("Repeat Yearly", text(Repeating(Repeating.Type.YEARLY)))
    }

    @Test
    fun endTexts() {
        // An end type of NEVER gives no label at all (null).
        assertNull(getRepeatingEndTypeText(context, Repeating(endType = Repeating.EndType.NEVER)))
        assertEquals("Ends At the end of the guest stay", getRepeatingEndTypeText(context, Repeating(endType = Repeating.EndType.GUEST_STAY)))
        // GregorianCalendar counts months from zero, so month 5 is the sixth month, which the
        // label prints as 06 in a two-digit day, month and year form.
        val date = Repeating.EndType.DATE.apply { date = java.util.GregorianCalendar(2024, 5, 30).time }
        assertEquals("Ends 30.06.24", getRepeatingEndTypeText(context, Repeating(endType = date)))
    }
}
