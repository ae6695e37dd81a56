/*
 * Full-screen dialog for picking a task's due date and time and, for future tasks only, a repeat
 * rule, which it then passes back to a Listener. onCreate reads the generateArgs bundle and seeds
 * one shared Calendar. The date picker, the time picker and the repeat texts all read and write
 * that Calendar. repeating is replaced through onRepeatingChanged when the nested
 * TaskRepeatingDialog reports back. Confirm sends the calendar's time, repeating and isFuture to
 * the parent fragment or, failing that, the activity, then dismisses. onDestroyView drops all view
 * references and click listeners.
 */
package si.peldero.facility.tasks.add.details

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.DatePicker
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Calendar

import si.peldero.common.models.Assignment.Repeating
import si.peldero.common.utils.FormatUtils
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexFullscreenDialog
import si.peldero.facility.util.showIf

class TaskDatesDialog : FlexFullscreenDialog(), TaskRepeatingDialog.Listener {

    interface Listener {
        /**
         * This method will be called each time a date is confirmed in this dialog.
         */
        fun onDateSelected(date: Timestamp, repeating: Repeating?, isFuture: Boolean)
    }

    override val layoutResId: Int = R.layout.dialog_task_dates

    private var btnDueTime: View? = null
    internal var dueTimeText: TextView? = null
    private var repeatHolder: View? = null
    private var repeatTypeText: TextView? = null
    private var repeatEndTypeText: TextView? = null
    private var btnClose: View? = null
    private var btnConfirm: View? = null

    /**
     * Null means no time was chosen before; onViewCreated then shows the "add time" label instead
     * of a formatted time.
     */
    private var startingTimestamp: Timestamp? = null
    private var isFuture: Boolean = false
    /**
     * Single source of truth for the chosen moment; the date picker only changes year, month and
     * day, and the time picker only changes hour and minute.
     */
    internal var calendar: Calendar = Calendar.getInstance()
    internal var repeating: Repeating? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            isFuture = args.getBoolean("is_future")
            repeating = args.getParcelable("repeating")
            // Read as a generic Parcelable and cast with as?, so a missing value or one of another
            // type becomes null and the default time below is used.
            startingTimestamp = args.getParcelable<Parcelable>("stating_date") as? Timestamp
            calendar = startingTimestamp
                ?.let {
                    Calendar.getInstance().apply {
                        time = it.toDate()
                    }
                }
                ?: Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, if (isFuture) 0 else 23)
                    set(Calendar.MINUTE, if (isFuture) 0 else 59)
                }
        } else {
            // Without arguments the dialog closes right away, and the fields keep their defaults.
            onDismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val taskDatePicker = view.findViewById<DatePicker>(R.id.task_date_picker)
        val minDate = Calendar.getInstance().time
        // The picker's lower bound is the current moment, so days before today cannot be chosen.
        taskDatePicker.minDate = minDate.time

        taskDatePicker.init(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        ) { _, year, monthOfYear, dayOfMonth ->
            // The DatePicker uses zero-indexed month value.
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, monthOfYear)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }

        btnDueTime = view.findViewById<View>(R.id.btn_due_time)
            .apply {
                setOnClickListener { button ->
                    val dialog = TimePickerDialog(
                        this@TaskDatesDialog.context,
                        { _, hourOfDay, minute ->
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            calendar.set(Calendar.MINUTE, minute)
                            // The text update must happen after the calendar time update.
                            dueTimeText?.text = FormatUtils.formatDate("HH:mm", calendar)
                            // Needed because the repeat type text is built from selectedDate,
                            // which includes the time just set.
                            updateRepeatingText()
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true,
                    )
                    dialog.show()
                    // apply our accent color to the positive dialog button.
                    dialog
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(button.context, R.color.primary))
                }
            }

        dueTimeText = view.findViewById<TextView>(R.id.due_time_text).apply {
            // The formatted time appears only when a starting timestamp was passed; otherwise the
            // label is shown even though the calendar already holds a default time.
            text = startingTimestamp
                ?.let { FormatUtils.formatDate("HH:mm", calendar) }
                ?: TranslationUtil.getString(context, R.string.add_time)
        }

        repeatTypeText = view.findViewById(R.id.repeat_type)
        repeatEndTypeText = view.findViewById(R.id.repeat_end_type)

        repeatHolder = view.findViewById<View>(R.id.repeat_holder).apply {
            // The repeat row is only wired up and shown for future tasks; for others it is GONE
            // and has no click listener.
            if (isFuture) {
                updateRepeatingText()
                setOnClickListener {
                    // Using the child fragment manager makes this dialog the parent fragment of
                    // TaskRepeatingDialog, which this class listens to through
                    // TaskRepeatingDialog.Listener.
                    val fragmentManager = childFragmentManager
                    // Showing a dialog after the state is saved would crash, so it is only reported.
                    if (this@TaskDatesDialog.isStateSaved) {
                        FirebaseCrashlytics.getInstance().recordException(
                            Throwable("Can not show dialog. Fragment state is saved. ${this@TaskDatesDialog}")
                        )
                        return@setOnClickListener
                    }
                    val args = TaskRepeatingDialog.generateArgs(repeating)
                    (fragmentManager.findFragmentByTag("assignment_repeating_dialog") as? DialogFragment
                            ?: TaskRepeatingDialog()).run {
                        // Avoid adding the same dialog twice.
                        if (this.isAdded) return@run
                        arguments = args
                        show(fragmentManager, "assignment_repeating_dialog")
                    }
                }
            }
            visibility = if (isFuture) View.VISIBLE else View.GONE
        }

        btnConfirm = view.findViewById<View>(R.id.btn_confirm).apply {
            setOnClickListener {
                val listener = (parentFragment as? Listener) ?: (activity as? Listener)
                listener?.onDateSelected(
                    date = Timestamp(calendar.time),
                    repeating = repeating,
                    isFuture = isFuture,
                )
                // The dialog is dismissed even when no Listener was found, so the choice is then
                // simply lost.
                onDismiss()
            }
        }

        btnClose = view.findViewById<View>(R.id.btn_close).apply {
            setOnClickListener {
                onDismiss()
            }
        }
    }

    /**
     * Callback from the nested repeating dialog; the stored rule is replaced and both repeat texts
     * are refreshed.
     */
    override fun onRepeatingChanged(repeating: Repeating) {
        this.repeating = repeating
        updateRepeatingText()
    }

    override fun onDestroyView() {
        // Clears listeners and references before super so the fragment, which can outlive its
        // view, does not keep the old views alive.
        btnDueTime?.setOnClickListener(null)
        btnDueTime = null
        dueTimeText?.text = null
        dueTimeText = null
        repeatHolder?.setOnClickListener(null)
        repeatHolder = null
        repeatTypeText?.text = null
        repeatTypeText = null
        repeatEndTypeText?.text = null
        repeatEndTypeText = null
        btnClose?.setOnClickListener(null)
        btnClose = null
        btnConfirm?.setOnClickListener(null)
        btnConfirm = null
        super.onDestroyView()
    }

    /**
     * Because apply works on the shared calendar, reading this getter also zeroes its seconds and
     * milliseconds; for example, 14:30:27.512 becomes 14:30:00.000.
     */
    private val selectedDate: Timestamp
        get() = calendar.apply {
            // Drop seconds and milliseconds.
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.let { Timestamp(it.time) }

    /**
     * Both text views are null-checked, so a call before onViewCreated or after onDestroyView does
     * nothing.
     */
    internal fun updateRepeatingText() {
        repeatTypeText?.let { textView ->
            val context = textView.context
            textView.text = TaskRepeatingDialog.getRepeatingTypeText(
                context,
                selectedDate,
                repeating,
            )
        }

        repeatEndTypeText?.let { textView ->
            textView.showIf {
                val context = textView.context
                TaskRepeatingDialog.getRepeatingEndTypeText(context, repeating)
                    ?.let {
                        textView.text = it
                        true
                    }
                    ?: false
            }
        }
    }

    companion object {
        /**
         * The keys must match the ones read in onCreate. A null timestamp makes the dialog fall
         * back to the default time, and a null repeating means no rule is preset.
         */
        fun generateArgs(
            timestamp: Timestamp?,
            repeating: Repeating? = null,
            isFuture: Boolean,
        ): Bundle = Bundle().apply {
            putParcelable("stating_date", timestamp)
            putParcelable("repeating", repeating)
            putBoolean("is_future", isFuture)
        }
    }
}
