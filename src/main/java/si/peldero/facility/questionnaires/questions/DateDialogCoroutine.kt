package si.peldero.facility.questionnaires.questions

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import java.util.Calendar
import si.peldero.common.models.AnsweredMeta
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

/**
 * Concurrent logic for datepicker dialog used in questions list
 */
internal class DateDialogCoroutine(
    private val fragment: QuestionsListFragment,
    private val context: Context,
    private val calendarDate: Calendar,
    private val answeredMeta: AnsweredMeta,
    private val onConfirm: (suspend () -> Unit)?
) {
    /**
     * The picker opens on the date already held in calendarDate.
     */
    fun show() {
        DatePickerDialog(
            context,
            object: DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    fragment.dispatcher.launchOn {
                        // Only the date fields change. The hour and minute already in calendarDate
                        // are kept, and the caller's Calendar is modified in place.
                        calendarDate.set(Calendar.YEAR, year)
                        // Calendar.MONTH and the picker's monthOfYear are both zero-based (January
                        // = 0), so the value is stored as is.
                        calendarDate.set(Calendar.MONTH, monthOfYear)
                        calendarDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        answeredMeta.setCalendar(calendarDate)

                        // Runs after the answer is stored. A null onConfirm is skipped.
                        withMainContext { onConfirm?.invoke() }
                    }
                }

            },
            calendarDate.get(Calendar.YEAR),
            calendarDate.get(Calendar.MONTH),
            calendarDate.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
}
