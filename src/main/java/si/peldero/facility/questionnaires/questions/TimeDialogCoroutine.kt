package si.peldero.facility.questionnaires.questions

import android.app.TimePickerDialog
import android.content.Context
import android.widget.TimePicker
import java.util.Calendar
import si.peldero.common.models.AnsweredMeta
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

internal class TimeDialogCoroutine(
    private val fragment: QuestionsListFragment,
    private val context: Context,
    private val calendarTime: Calendar,
    private val answeredMeta: AnsweredMeta,
    private val onConfirm: (suspend () -> Unit)?
) {
    fun show() {
        // Opens on the stored hour and minute in 24-hour mode, so hourOfDay runs from 0 to 23.
        TimePickerDialog(
            context,
            object: TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                    fragment.dispatcher.launchOn {
                        // Only the hour and minute change. The date and seconds in calendarTime
                        // stay, and the shared Calendar is mutated in place.
                        calendarTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        calendarTime.set(Calendar.MINUTE, minute)

                        answeredMeta.setCalendar(calendarTime)
                        // Runs after setCalendar, so the callback sees the stored time.
                        withMainContext { onConfirm?.invoke() }
                    }
                }
            },
            calendarTime.get(Calendar.HOUR_OF_DAY),
            calendarTime.get(Calendar.MINUTE),
            true
        ).show()
    }
}
