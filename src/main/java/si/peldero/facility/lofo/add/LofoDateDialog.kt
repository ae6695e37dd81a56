/*
 * Full-screen dialog for picking a date and optional time, returned as a Firebase Timestamp. The
 * start value comes from saved state after recreation, else from the arguments built by
 * generateArgs, else 23:59 today. onCreate must run before onViewCreated, because the pickers read
 * the calendar and isTimeSet fields it fills. Confirm hands the result to a Listener on the parent
 * fragment or activity, then dismisses; onDestroyView drops the click listeners and view
 * references.
 */
package si.peldero.facility.lofo.add

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.DatePicker
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.firebase.Timestamp

import java.util.Calendar

import si.peldero.common.utils.FormatUtils
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexFullscreenDialog

class LofoDateDialog : FlexFullscreenDialog() {

    companion object {

        /**
         * The key "stating_date" must match the one onCreate reads; a null dueDate leads to the
         * end-of-today default.
         */
        fun generateArgs(dueDate: Timestamp?): Bundle {
            val bundle = Bundle()
            bundle.putParcelable("stating_date", dueDate)
            return bundle
        }
    }

    /**
     * Shared by both pickers and saved in onSaveInstanceState; onCreate replaces it before any
     * view reads it.
     */
    private var calendar: Calendar = Calendar.getInstance()
    /**
     * False shows placeholder text instead of a formatted time; it becomes true once a time is
     * picked or when a start date was given.
     */
    private var isTimeSet = false
    private var dueTimeText: TextView? = null
    private var btnDueTime: View? = null
    private var btnClose: View? = null
    private var btnConfirm: View? = null

    override val layoutResId: Int = R.layout.lofo_date_dialog_layout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments end setup early through onDismiss, leaving calendar at the current
        // moment and isTimeSet false.
        val arguments = arguments ?: return onDismiss()

        val initialDate = arguments.getParcelable<Parcelable>("stating_date") as? Timestamp
        var calendar: Calendar? = null
        // Saved state is checked before the arguments, so values edited before recreation take
        // precedence over the original start date.
        if (savedInstanceState != null) {
            calendar = Calendar.getInstance()
            calendar.timeInMillis = savedInstanceState.getLong("saved_date")
        } else if (initialDate != null) {
            calendar = Calendar.getInstance()
            calendar.time = initialDate.toDate()
        }

        // Without a saved or given date, default to the end of today
        if (calendar == null) {
            calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }

        // The !! cannot fail, because every branch above leaves calendar assigned.
        this.calendar = calendar!!

        isTimeSet = if (savedInstanceState != null) {
            savedInstanceState.getBoolean("is_time_set")
        } else {
            // A supplied start date counts as having a time, so its hour and minute are shown
            // instead of the placeholder.
            initialDate != null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val datePicker = view.findViewById<DatePicker>(R.id.dueDatePicker)
        val today = Calendar.getInstance().time
        // The latest pickable moment is now, so future days cannot be selected.
        datePicker.maxDate = today.time
        // The listener writes only year, month and day, keeping the hour and minute already in
        // calendar.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)) { _, year, monthOfYear, dayOfMonth ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, monthOfYear)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }

        btnDueTime = view.findViewById<View>(R.id.due_time_container)
        btnDueTime?.setOnClickListener { v ->
            val timeListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                dueTimeText?.text = FormatUtils.formatDate("HH:mm", calendar)
                isTimeSet = true
            }

            // The time picker opens at the calendar's current hour and minute in 24-hour mode,
            // e.g. 23:59 for the default.
            val hours = calendar[Calendar.HOUR_OF_DAY]
            val minutes = calendar[Calendar.MINUTE]
            val timePickerDialog = TimePickerDialog(v.context, timeListener, hours, minutes, true)
            timePickerDialog.show()
            // getButton is called after show(), because the dialog's buttons only exist once it is
            // shown.
            timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(v.context, R.color.primary))
            timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(v.context, R.color.primary))
        }

        val timeText = view.findViewById<TextView>(R.id.due_time_text)
        val dueTimeTxt = if (isTimeSet) FormatUtils.formatDate("HH:mm", calendar) else TranslationUtil.getString(timeText.context, R.string.add_time)
        timeText.text = dueTimeTxt
        this.dueTimeText = timeText

        val btnClose = view.findViewById<View>(R.id.button_close)
        btnClose?.setOnClickListener { _ ->
            onDismiss()
        }
        this.btnClose = btnClose

        val btnConfirm = view.findViewById<View>(R.id.button_confirm)
        btnConfirm?.setOnClickListener { _ ->
            // The parent fragment takes the result first, the activity otherwise
            val listener = parentFragment as? Listener ?: activity as? Listener
            // Seconds and milliseconds are never touched by the pickers, so they stay as in the
            // start value, e.g. 0 for the default.
            listener?.onDateSelected(Timestamp(calendar.time))
            onDismiss()
        }
        this.btnConfirm = btnConfirm
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored as epoch milliseconds and read back under the same keys in onCreate.
        outState.putLong("saved_date", calendar.timeInMillis)
        outState.putBoolean("is_time_set", isTimeSet)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Clearing listeners and references keeps the destroyed view tree from being held by the
        // fragment.
        btnDueTime?.setOnClickListener(null)
        btnDueTime = null
        dueTimeText?.text = null
        dueTimeText = null
        btnClose?.setOnClickListener(null)
        btnClose = null
        btnConfirm?.setOnClickListener(null)
        btnConfirm = null
        super.onDestroyView()
    }

    interface Listener {
        fun onDateSelected(dueDate: Timestamp)
    }
}
