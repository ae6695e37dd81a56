/*
 * Shows a full-screen editor for an Assignment.Repeating and returns the edited value to whoever
 * opened it. onCreate loads the value from the arguments, onViewCreated binds the views and draws
 * that value, and every click then goes through setType, setEndType or a toggle method. Each of
 * these writes into the shared `repeating` field first and then restyles the views, so the field
 * always holds what the screen shows. Done fills in or resets the fields the chosen type does not
 * use before handing the object to a Listener. The companion builds the argument bundle and turns
 * a Repeating into summary text.
 */
package si.peldero.facility.tasks.add.details

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.Timestamp
import java.util.Calendar
import java.util.Date
import java.util.Locale
import si.peldero.common.models.Assignment
import si.peldero.common.utils.DayOfWeek
import si.peldero.common.utils.FormatUtils
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.firstDayOfWeek
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexFullscreenDialog
import si.peldero.facility.util.formatTime
import si.peldero.facility.util.getDateLocale
import si.peldero.facility.util.setTextColorRes

/**
 * The view fields are nullable because onDestroyView clears them, so every helper that touches the
 * UI uses safe calls and does nothing once the view is gone.
 */
class TaskRepeatingDialog: FlexFullscreenDialog() {

    private var btnTypePeriodically: TextView? = null
    private var btnTypeWeekly: TextView? = null
    private var btnTypeMonthly: TextView? = null
    private var btnTypeYearly: TextView? = null
    /**
     * Holds the interval spinner and its postfix label, and is hidden for types that have no
     * interval to choose.
     */
    private var numOfDaysHolder: View? = null
    private var numOfDays: Spinner? = null
    private var numOfDaysPostfix: TextView? = null
    /**
     * Four rows of seven buttons each. Only the first row is used as the weekday picker in WEEKLY
     * mode; all four rows, plus the "last" button, form the day-of-month grid in MONTHLY mode.
     */
    private var daysOfWeek1Holder: View? = null
    private var daysOfWeek2Holder: View? = null
    private var daysOfWeek3Holder: View? = null
    private var daysOfWeek4Holder: View? = null
    private var daysOfWeekLast: TextView? = null
    internal var endsNever: RadioButton? = null
    internal var endsOnGuestDeparture: RadioButton? = null
    private var endsOnDate: RadioButton? = null
    /**
     * Picks which weekday the first button shows in WEEKLY mode, and is read only by
     * updateDaysOfWeekUI.
     */
    private var locale: Locale? = null
    /**
     * Shared by the spinner and refilled by updateNumOfDaysUI whenever the type changes, so a list
     * position means something different for each type.
     */
    private var adapter: ArrayAdapter<NumItem>? = null

    override val layoutResId: Int = R.layout.dialog_task_repeating

    /**
     * Keys are the Calendar-style value of a button's position in the first row, not the day it
     * shows, because WEEKLY mode rotates the labels to match the locale's first day of the week.
     */
    private val daysOfWeekMap: MutableMap<Int, TextView?> = mutableMapOf()
    /**
     * The first-row buttons are also keys here, so switching between WEEKLY and MONTHLY overwrites
     * their labels and click handlers. The pair's first item is what is stored in dayOfMonth: an
     * Int from 1 to 28 or the string "last". The second item is the label.
     */
    private val daysOfMonthMap: MutableMap<TextView?, Pair<Any, String>> = mutableMapOf()

    /**
     * This is the working copy that every handler changes in place, and Done dispatches this same
     * instance.
     */
    internal var repeating: Assignment.Repeating = Assignment.Repeating()

    /**
     * Runs before onViewCreated, so the first render already sees the loaded value. Arguments
     * without a "repeating" entry give a default Repeating, while missing arguments dismiss the
     * dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            repeating = it.getParcelable("repeating") ?: Assignment.Repeating()
        } ?: run {
            onDismiss()
        }
    }

    /**
     * Binds the views, then wires the handlers, fills the two day maps, and finally draws the
     * current type and end type. The maps must be filled before setType runs, because
     * updateDaysOfWeekUI reads them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context

        locale = context.getDateLocale()

        // The adapter starts empty, and setType fills it at the end of this method.
        val adapterData = arrayListOf<NumItem>()
        adapter = ArrayAdapter(context, R.layout.dialog_task_repeating_spinner_item, adapterData)

        // There is no DAILY button. setType styles DAILY the same as PERIODICALLY, and the spinner
        // and Done treat the two types alike.
        btnTypePeriodically = view.findViewById<TextView>(R.id.btn_repeat_type_periodically).apply {
            setOnClickListener {
                setType(Assignment.Repeating.Type.PERIODICALLY)
            }
        }
        btnTypeWeekly = view.findViewById<TextView>(R.id.btn_repeat_type_weekly).apply {
            setOnClickListener {
                setType(Assignment.Repeating.Type.WEEKLY)
            }
        }
        btnTypeMonthly = view.findViewById<TextView>(R.id.btn_repeat_type_monthly).apply {
            setOnClickListener {
                setType(Assignment.Repeating.Type.MONTHLY)
            }
        }
        btnTypeYearly = view.findViewById<TextView>(R.id.btn_repeat_type_yearly).apply {
            setOnClickListener {
                setType(Assignment.Repeating.Type.YEARLY)
            }
        }
        numOfDaysHolder = view.findViewById<View?>(R.id.layout_num_of_days_holder)
        numOfDays = view.findViewById<Spinner>(R.id.spinner_num_of_days).apply {
            // Writes the chosen value into the model as soon as it is selected: numOfDays for
            // DAILY or PERIODICALLY, and every for WEEKLY or MONTHLY. YEARLY ignores it because
            // its spinner is hidden.
            onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    this@TaskRepeatingDialog.adapter?.getItem(position)?.let { item ->
                        when (repeating.type) {
                            Assignment.Repeating.Type.DAILY, Assignment.Repeating.Type.PERIODICALLY -> {
                                repeating.numOfDays = item.value
                            }
                            Assignment.Repeating.Type.WEEKLY, Assignment.Repeating.Type.MONTHLY -> {
                                repeating.every = item.value
                            }
                            else -> {}
                        }
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }
            // Attached after the listener, so the listener is already in place when the adapter is
            // set.
            setAdapter(this@TaskRepeatingDialog.adapter)
        }
        numOfDaysPostfix = view.findViewById<TextView?>(R.id.tv_num_of_days_postfix)
        daysOfWeek1Holder = view.findViewById<View?>(R.id.layout_week_days_1)
        daysOfWeek2Holder = view.findViewById<View?>(R.id.layout_week_days_2)
        daysOfWeek3Holder = view.findViewById<View?>(R.id.layout_week_days_3)
        daysOfWeek4Holder = view.findViewById<View?>(R.id.layout_week_days_4)
        daysOfWeekLast = view.findViewById<TextView?>(R.id.btn_month_last_day)

        endsNever = view.findViewById<RadioButton>(R.id.radio_btn_ends_never).apply {
            setOnClickListener {
                setEndType(Assignment.Repeating.EndType.NEVER)
            }
        }
        endsOnGuestDeparture = view.findViewById<RadioButton>(R.id.radio_btn_ends_on_guest_departure).apply {
            setOnClickListener {
                setEndType(Assignment.Repeating.EndType.GUEST_STAY)
            }
        }
        // Choosing an end date opens a picker that starts at today. The model's end type becomes
        // DATE only when a date is actually picked.
        endsOnDate = view.findViewById<RadioButton>(R.id.radio_btn_ends_on_date).apply {
            setOnClickListener {
                val calendarInstance = Calendar.getInstance().apply {
                    time = Timestamp.now().toDate()
                }

                // Captures the end type in effect before this click. The click has already checked
                // this radio, so if the picker is cancelled, this saved value is used to put the
                // previous radio back.
                val keepPrice = repeating.endType

                val datePicker = DatePickerDialog(it.context, { view, year, monthOfYear, dayOfMonth ->
                    val cal = Calendar.getInstance()
                    // Changes only the date fields of a fresh Calendar, so the stored end date
                    // keeps the current time of day.
                    cal.set(year, monthOfYear, dayOfMonth)
                    setEndType(Assignment.Repeating.EndType.DATE, cal.time)
                }, calendarInstance.get(Calendar.YEAR), calendarInstance.get(Calendar.MONTH), calendarInstance.get(Calendar.DAY_OF_MONTH))
                // On cancel, the click listeners of the other two radios are detached, the
                // previous end type is re-applied with its radio checked, and the same handlers
                // are attached again.
                datePicker.setOnCancelListener {
                    endsNever?.setOnClickListener(null)
                    endsOnGuestDeparture?.setOnClickListener(null)
                    setEndType(keepPrice, checkRadio = true)
                    endsNever?.setOnClickListener {
                        setEndType(Assignment.Repeating.EndType.NEVER)
                    }
                    endsOnGuestDeparture?.setOnClickListener {
                        setEndType(Assignment.Repeating.EndType.GUEST_STAY)
                    }
                }
                // Today's instant is the earliest date the picker allows, so past dates cannot be
                // picked.
                datePicker.datePicker.minDate = calendarInstance.timeInMillis
                datePicker.show()
            }
        }
        // Done reads the spinner selection again rather than relying only on the selection
        // listener. An empty spinner is skipped by the range check. For example, WEEKLY with "3"
        // selected saves every = 3 and numOfDays = 1, while PERIODICALLY with "5" saves numOfDays
        // = 5 and every = 1. It then resets the day fields the type does not use and sends the
        // result to the parent fragment if it is a Listener, otherwise to the activity. The dialog
        // closes even when neither one listens.
        view.findViewById<View>(R.id.btn_repeat_done).setOnClickListener {

            // get num of days/weeks/months
            adapter?.let { adapter ->
                val position = numOfDays?.selectedItemPosition ?: -1
                // an empty spinner has no selected item
                if (position in 0 until adapter.count) {
                    adapter.getItem(position)?.let { item ->
                        when (repeating.type) {
                            Assignment.Repeating.Type.DAILY, Assignment.Repeating.Type.PERIODICALLY -> {
                                repeating.numOfDays = item.value
                                repeating.every = 1
                            }
                            Assignment.Repeating.Type.WEEKLY, Assignment.Repeating.Type.MONTHLY -> {
                                repeating.every = item.value
                                repeating.numOfDays = 1
                            }
                            else -> {}
                        }
                    }
                }
            }

            // reset the days the selected type doesn't use
            when (repeating.type) {
                Assignment.Repeating.Type.WEEKLY -> {
                    // A weekly rule does not keep a day of the month, and a monthly rule returns
                    // its weekdays to the default list.
                    repeating.dayOfMonth = 1
                }
                Assignment.Repeating.Type.MONTHLY -> {
                    repeating.daysOfWeek = Assignment.Repeating.DEFAULT_DAYS_OF_WEEK
                }
                else -> {}
            }

            // dispatch repeating back to the parent fragment or activity
            (parentFragment as? Listener ?: activity as? Listener)?.onRepeatingChanged(repeating)
            onDismiss()
        }
        view.findViewById<View>(R.id.btn_repeat_cancel).setOnClickListener {
            onDismiss()
        }

        /**
         * Days of week
         */
        daysOfWeekMap.apply {
            // The maps outlive the view, so they are cleared before being filled with buttons from
            // the new layout. The `!!` means the layout must contain the row holders.
            clear()
            // Every key here uses a button in the first row only, read from left to right.
            putAll(mapOf(
                DayOfWeek.SUNDAY.calendarValue to daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_sunday),
                DayOfWeek.MONDAY.calendarValue to daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_monday),
                DayOfWeek.TUESDAY.calendarValue to daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_tuesday),
                DayOfWeek.WEDNESDAY.calendarValue to daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_wednesday),
                DayOfWeek.THURSDAY.calendarValue to daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_thursday),
                DayOfWeek.FRIDAY.calendarValue to daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_friday),
                DayOfWeek.SATURDAY.calendarValue to daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_saturday)
            ))
        }
        // Four rows of seven buttons give days 1 to 28, and the separate button stores the string
        // "last". Days 29 to 31 cannot be picked.
        daysOfMonthMap.apply {
            clear()
            putAll(mapOf(
                // first week (sun, mon, tue, wed, thu, fri, sat)
                daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_sunday) to Pair(1, "1"),
                daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_monday) to Pair(2, "2"),
                daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_tuesday) to Pair(3, "3"),
                daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_wednesday) to Pair(4, "4"),
                daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_thursday) to Pair(5, "5"),
                daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_friday) to Pair(6, "6"),
                daysOfWeek1Holder!!.findViewById<TextView?>(R.id.btn_week_saturday) to Pair(7, "7"),
                // second week (sun, mon, tue, wed, thu, fri, sat)
                daysOfWeek2Holder!!.findViewById<TextView?>(R.id.btn_week_sunday) to Pair(8, "8"),
                daysOfWeek2Holder!!.findViewById<TextView?>(R.id.btn_week_monday) to Pair(9, "9"),
                daysOfWeek2Holder!!.findViewById<TextView?>(R.id.btn_week_tuesday) to Pair(10, "10"),
                daysOfWeek2Holder!!.findViewById<TextView?>(R.id.btn_week_wednesday) to Pair(11, "11"),
                daysOfWeek2Holder!!.findViewById<TextView?>(R.id.btn_week_thursday) to Pair(12, "12"),
                daysOfWeek2Holder!!.findViewById<TextView?>(R.id.btn_week_friday) to Pair(13, "13"),
                daysOfWeek2Holder!!.findViewById<TextView?>(R.id.btn_week_saturday) to Pair(14, "14"),
                // third week (sun, mon, tue, wed, thu, fri, sat)
                daysOfWeek3Holder!!.findViewById<TextView?>(R.id.btn_week_sunday) to Pair(15, "15"),
                daysOfWeek3Holder!!.findViewById<TextView?>(R.id.btn_week_monday) to Pair(16, "16"),
                daysOfWeek3Holder!!.findViewById<TextView?>(R.id.btn_week_tuesday) to Pair(17, "17"),
                daysOfWeek3Holder!!.findViewById<TextView?>(R.id.btn_week_wednesday) to Pair(18, "18"),
                daysOfWeek3Holder!!.findViewById<TextView?>(R.id.btn_week_thursday) to Pair(19, "19"),
                daysOfWeek3Holder!!.findViewById<TextView?>(R.id.btn_week_friday) to Pair(20, "20"),
                daysOfWeek3Holder!!.findViewById<TextView?>(R.id.btn_week_saturday) to Pair(21, "21"),
                // fourth week (sun, mon, tue, wed, thu, fri, sat)
                daysOfWeek4Holder!!.findViewById<TextView?>(R.id.btn_week_sunday) to Pair(22, "22"),
                daysOfWeek4Holder!!.findViewById<TextView?>(R.id.btn_week_monday) to Pair(23, "23"),
                daysOfWeek4Holder!!.findViewById<TextView?>(R.id.btn_week_tuesday) to Pair(24, "24"),
                daysOfWeek4Holder!!.findViewById<TextView?>(R.id.btn_week_wednesday) to Pair(25, "25"),
                daysOfWeek4Holder!!.findViewById<TextView?>(R.id.btn_week_thursday) to Pair(26, "26"),
                daysOfWeek4Holder!!.findViewById<TextView?>(R.id.btn_week_friday) to Pair(27, "27"),
                daysOfWeek4Holder!!.findViewById<TextView?>(R.id.btn_week_saturday) to Pair(28, "28"),
                // last day of month
                daysOfWeekLast to Pair("last", TranslationUtil.getString(context, R.string.last)),
            ))
        }
        // showCurrent selects the stored interval in the spinner. checkRadio checks the radio for
        // the stored end type, because no click has done that yet.
        setType(repeating.type, showCurrent = true)
        setEndType(repeating.endType, checkRadio = true)
    }

    /**
     * Drops every view reference and detaches the adapter. It also clears the text and click
     * handlers of all day buttons and empties both maps, so nothing points at the old view tree.
     * This runs before super.onDestroyView.
     */
    override fun onDestroyView() {
        btnTypePeriodically = null
        btnTypeWeekly = null
        btnTypeMonthly = null
        btnTypeYearly = null
        numOfDaysHolder = null
        numOfDays?.setAdapter(null)
        numOfDays = null
        numOfDaysPostfix = null
        daysOfWeek1Holder = null
        daysOfWeek2Holder = null
        daysOfWeek3Holder = null
        daysOfWeek4Holder = null
        daysOfWeekLast = null
        endsNever = null
        endsOnGuestDeparture = null
        endsOnDate = null
        locale = null
        adapter = null
        daysOfWeekMap.forEach { entry ->
            entry.value?.let {
                it.text = null
                it.setOnClickListener(null)
            }
        }
        daysOfWeekMap.clear()
        daysOfMonthMap.forEach { entry ->
            entry.key?.let {
                it.text = null
                it.setOnClickListener(null)
            }
        }
        daysOfMonthMap.clear()
        super.onDestroyView()
    }

    /**
     * Redraws the day grid for the given type. MONTHLY shows the full month grid, WEEKLY shows one
     * row of weekdays, and any other type hides everything.
     */
    private fun updateDaysOfWeekUI(type: Assignment.Repeating.Type) {
        when (type) {
            Assignment.Repeating.Type.MONTHLY -> {
                // The highlight compares the stored dayOfMonth, which may be an Int or "last",
                // with each button's value, so at most one button is highlighted. Every click
                // redraws the whole grid through toggleDayOfMonth.
                daysOfMonthMap.forEach { entry ->
                    val view = entry.key
                    val value = entry.value.first
                    val text = entry.value.second
                    updateBtnUI(view, value == repeating.dayOfMonth)
                    view?.text = text
                    view?.setOnClickListener {
                        toggleDayOfMonth(value)
                    }
                }
                daysOfWeek1Holder?.visibility = View.VISIBLE
                daysOfWeek2Holder?.visibility = View.VISIBLE
                daysOfWeek3Holder?.visibility = View.VISIBLE
                daysOfWeek4Holder?.visibility = View.VISIBLE
                daysOfWeekLast?.visibility = View.VISIBLE

            }
            // Starts at the locale's first weekday and walks forward one day per button position,
            // wrapping from Saturday to Sunday. With a Monday-first locale, the leftmost button
            // (keyed SUNDAY) shows Monday and the rightmost button (keyed SATURDAY) shows Sunday.
            // Each button is highlighted when its shown day is in daysOfWeek.
            Assignment.Repeating.Type.WEEKLY -> {
                val days = repeating.daysOfWeek

                // Without a locale, the labels, highlights and handlers are left as they are, and
                // only the row visibility below changes.
                locale?.let { locale ->
                    locale.firstDayOfWeek.let { firstDayOfWeek ->
                        var weekDayIndexOrdinal = firstDayOfWeek.calendarValue
                        for (calendarValue in DayOfWeek.SUNDAY.calendarValue..DayOfWeek.SATURDAY.calendarValue) {
                            val weekDay = DayOfWeek.fromCalendarValue(weekDayIndexOrdinal)

                            daysOfWeekMap[calendarValue]?.let { view ->
                                updateBtnUI(view, days.contains(weekDay))

                                view.text = TranslationUtil.getString(view.context, weekDay.shortTitleResId)

                                view.setOnClickListener {
                                    toggleDayOfWeek(view, weekDay)
                                }
                            }

                            // calculate next day
                            weekDayIndexOrdinal += 1
                            // Wrapping keeps the counter within the Sunday to Saturday range, so
                            // all seven buttons get distinct days.
                            if (weekDayIndexOrdinal > DayOfWeek.SATURDAY.calendarValue) {
                                weekDayIndexOrdinal = DayOfWeek.SUNDAY.calendarValue
                            }
                        }
                    }
                }

                daysOfWeek1Holder?.visibility = View.VISIBLE
                daysOfWeek2Holder?.visibility = View.GONE
                daysOfWeek3Holder?.visibility = View.GONE
                daysOfWeek4Holder?.visibility = View.GONE
                daysOfWeekLast?.visibility = View.GONE
            }
            else -> {
                daysOfWeek1Holder?.visibility = View.GONE
                daysOfWeek2Holder?.visibility = View.GONE
                daysOfWeek3Holder?.visibility = View.GONE
                daysOfWeek4Holder?.visibility = View.GONE
                daysOfWeekLast?.visibility = View.GONE
            }
        }
    }

    /**
     * Offers values 1 to 30 for DAILY and PERIODICALLY, 1 to 12 for WEEKLY and MONTHLY, and
     * nothing for YEARLY. An empty list hides the holder and leaves the adapter and postfix as
     * they were. If the holder is already null, nothing happens at all.
     */
    private fun updateNumOfDaysUI(type: Assignment.Repeating.Type, selectCurrent: Boolean) {
        val data = arrayListOf<NumItem>()
        numOfDaysHolder?.let { holder ->
            when (type) {
                Assignment.Repeating.Type.DAILY, Assignment.Repeating.Type.PERIODICALLY -> {
                    for (i in 1..30) {
                        data.add(NumItem(i, i - 1))
                    }
                }
                Assignment.Repeating.Type.WEEKLY -> {
                    for (i in 1..12) {
                        data.add(NumItem(i, i - 1))
                    }
                }
                Assignment.Repeating.Type.MONTHLY -> {
                    for (i in 1..12) {
                        data.add(NumItem(i, i - 1))
                    }
                }
                Assignment.Repeating.Type.YEARLY -> { // no interval to choose
                }
            }
            val hasData = data.isNotEmpty()

            if (hasData) {
                // update data
                adapter?.apply {
                    clear()
                    addAll(data)
                }

                // select current value
                if (selectCurrent) {
                    numOfDays?.apply {
                        // The stored value is looked up by matching value, not by index. For
                        // example, every = 4 selects the item with value 4, which sits at position
                        // 3.
                        val current = when (type) {
                            Assignment.Repeating.Type.DAILY, Assignment.Repeating.Type.PERIODICALLY -> repeating.numOfDays
                            else -> repeating.every
                        }
                        setSelection(data.indexOfFirst { item -> item.value == current })
                    }
                }

                // set postfix text
                numOfDaysPostfix?.let {
                    // The fallback string only covers MONTHLY here, because YEARLY produces no
                    // data and never reaches this branch.
                    it.text = TranslationUtil.getString(it.context, when (type) {
                        Assignment.Repeating.Type.DAILY, Assignment.Repeating.Type.PERIODICALLY -> R.string.repeat_suffix_days
                        Assignment.Repeating.Type.WEEKLY -> R.string.repeat_suffix_weeks
                        else -> R.string.repeat_suffix_months
                    })
                }
            }
            holder.visibility = if (hasData) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * The type is written first, because the spinner listener, the day grid and the Done handler
     * all branch on repeating.type. showCurrent is true only on the first render; later type
     * changes refill the spinner without selecting the stored value.
     */
    private fun setType(type: Assignment.Repeating.Type, showCurrent: Boolean = false) {
        repeating.type = type

        // Exactly one of the four type buttons is highlighted, and both DAILY and PERIODICALLY
        // highlight the periodically button.
        when (type) {
            Assignment.Repeating.Type.PERIODICALLY, Assignment.Repeating.Type.DAILY -> {
                updateBtnUI(btnTypePeriodically, true)
                updateBtnUI(btnTypeWeekly, false)
                updateBtnUI(btnTypeMonthly, false)
                updateBtnUI(btnTypeYearly, false)
            }
            Assignment.Repeating.Type.WEEKLY -> {
                updateBtnUI(btnTypePeriodically, false)
                updateBtnUI(btnTypeWeekly, true)
                updateBtnUI(btnTypeMonthly, false)
                updateBtnUI(btnTypeYearly, false)
            }
            Assignment.Repeating.Type.MONTHLY -> {
                updateBtnUI(btnTypePeriodically, false)
                updateBtnUI(btnTypeWeekly, false)
                updateBtnUI(btnTypeMonthly, true)
                updateBtnUI(btnTypeYearly, false)
            }
            Assignment.Repeating.Type.YEARLY -> {
                updateBtnUI(btnTypePeriodically, false)
                updateBtnUI(btnTypeWeekly, false)
                updateBtnUI(btnTypeMonthly, false)
                updateBtnUI(btnTypeYearly, true)
            }
            else -> {}
        }
        updateNumOfDaysUI(type, selectCurrent = showCurrent)
        updateDaysOfWeekUI(type)
    }

    /**
     * Writes the end type to the model even when the view is gone, but changes the label and
     * radios only while endsOnDate exists. checkRadio is for changes made in code; a user's click
     * has already checked the radio.
     */
    private fun setEndType(type: Assignment.Repeating.EndType, date: Date? = null, checkRadio: Boolean = false) {
        repeating.endType = type
        endsOnDate?.let {
            when (type) {
                Assignment.Repeating.EndType.NEVER -> {
                    it.text = TranslationUtil.getString(it.context, R.string.on)
                    if (checkRadio) {
                        endsNever?.isChecked = true
                    }
                }
                Assignment.Repeating.EndType.GUEST_STAY -> {
                    it.text = TranslationUtil.getString(it.context, R.string.on)
                    if (checkRadio) {
                        endsOnGuestDeparture?.isChecked = true
                    }
                }
                // The date is stored on the end-type value itself. When no date is passed, the
                // label shows the date already stored there, in dd.MM.yyyy format after the "on"
                // text.
                Assignment.Repeating.EndType.DATE -> {
                    date?.let { d ->
                        type.date = d
                    }
                    it.text = String.format(
                        "%s: %s",
                        TranslationUtil.getString(it.context, R.string.on),
                        FormatUtils.formatDate("dd.MM.yyyy", type.date),
                    )
                    if (checkRadio) {
                        it.isChecked = true
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * A selected button is drawn filled with white text; an unselected one is outlined with
     * primary-coloured text.
     */
    private fun updateBtnUI(view: TextView?, selected: Boolean) {
        if (selected) {
            view?.setBackgroundResource(R.drawable.bg_rounded_primary)
            view?.setTextColorRes(R.color.white)
        } else {
            view?.setBackgroundResource(R.drawable.bg_rounded_stroke_primary)
            view?.setTextColorRes(R.color.primary)
        }
    }

    /**
     * ArrayAdapter labels each spinner row with toString, so each row shows the plain number. Two
     * items are equal only when both the value and the list position match.
     */
    class NumItem(val value: Int, private val position: Int) {
        override fun toString(): String {
            return value.toString()
        }
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NumItem) return false
            return value == other.value && position == other.position
        }
        override fun hashCode(): Int {
            var result = value
            result = 31 * result + position
            return result
        }
    }

    /**
     * Works on a copy and assigns it back to the model. A day that is already chosen is removed
     * unless it is the only one left; for example, [MON] stays [MON], while [MON, WED] becomes
     * [MON] when WED is clicked. Added days go to the end, so the list keeps click order, and that
     * order is the order used in the summary text. Only the clicked button is restyled.
     */
    internal fun toggleDayOfWeek(view: TextView, week: DayOfWeek) {
        var days = repeating.daysOfWeek.toMutableList()
        val included = days.contains(week)

        if (included) { // remove
            if (days.size == 1) { // minimum of 1 day
                return
            }
            days.remove(week)
        } else { // add
            days.add(week)
        }
        repeating.daysOfWeek = days

        updateBtnUI(view, !included)
    }

    /**
     * Only one day of the month can be chosen, so the whole grid is redrawn to move the highlight.
     * The value is either an Int or "last".
     */
    internal fun toggleDayOfMonth(dayOfMonth: Any?) {
        repeating.dayOfMonth = dayOfMonth
        updateDaysOfWeekUI(repeating.type)
    }

    interface Listener {
        fun onRepeatingChanged(repeating: Assignment.Repeating)
    }

    companion object {

        /**
         * A null repeating leaves the bundle empty but not null, so onCreate falls back to a
         * default Repeating instead of dismissing.
         */
        fun generateArgs(repeating: Assignment.Repeating?): Bundle {
            val args = Bundle()

            repeating?.let {
                args.putParcelable("repeating", repeating)
            }

            return args
        }

        /**
         * Returns repeating type text (Weekly - Tue, Wed and Thu), or the "does not repeat" text
         * when <b>repeating</b> is <code>null</code>.
         *
         * @param context The context
         * @param time The time of the task, appended when not <code>null</code>
         * @param repeating The repeating
         */
        fun getRepeatingTypeText(context: Context, time: Timestamp?, repeating: Assignment.Repeating?): String {
            // The format depends on the type. DAILY and PERIODICALLY give the prefix, numOfDays
            // and the days suffix. WEEKLY gives the prefix, every, the weeks suffix and the day
            // list. MONTHLY gives the prefix, every, the months suffix, the day and the "day"
            // word. YEARLY gives a fixed phrase that ignores time and interval. For the first
            // three types, the "at" word and the formatted time are appended when time is present.
            repeating?.let {repeating ->
               return when (repeating.type) {
                    Assignment.Repeating.Type.PERIODICALLY, Assignment.Repeating.Type.DAILY -> time?.let {
                        String.format(
                            "%s %s %s %s %s",
                            TranslationUtil.getString(context, R.string.repeat_prefix),
                            repeating.numOfDays,
                            TranslationUtil.getString(context, R.string.repeat_suffix_days),
                            TranslationUtil.getString(context, R.string.datetime_at),
                            time.formatTime(context = context),
                        )
                    } ?: kotlin.run {
                        String.format(
                            "%s %s %s",
                            TranslationUtil.getString(context, R.string.repeat_prefix),
                            repeating.numOfDays,
                            TranslationUtil.getString(context, R.string.repeat_suffix_days),
                        )
                    }
                    Assignment.Repeating.Type.WEEKLY -> {
                        // print repeating days
                        val days = StringBuilder()
                        // Days are listed in stored order. For [TUE, WED, THU], the first two
                        // steps give "Tue, Wed, " and the last adds the "and" word and "Thu", so
                        // the result is "Tue, Wed, and Thu". A single day prints only its title,
                        // with no comma.
                        for (i in 0 until repeating.daysOfWeek.size) {
                            val daysOfWeek = repeating.daysOfWeek[i]

                            if (repeating.daysOfWeek.size > 1 && i == repeating.daysOfWeek.size - 1) {
                                days.append(TranslationUtil.getString(context, R.string.and)).append(" ") // AND
                                days.append(TranslationUtil.getString(context, daysOfWeek.shortTitleResId))
                            } else {
                                days.append(TranslationUtil.getString(context, daysOfWeek.shortTitleResId))
                                if (repeating.daysOfWeek.size > 1) {
                                    days.append(", ")
                                }
                            }
                        }

                        time?.let {
                            String.format(
                                "%s %s %s %s %s %s",
                                TranslationUtil.getString(context, R.string.repeat_prefix),
                                repeating.every,
                                TranslationUtil.getString(context, R.string.repeat_suffix_weeks),
                                days,
                                TranslationUtil.getString(context, R.string.datetime_at),
                                time.formatTime(context = context),
                            )
                        } ?: kotlin.run {
                            String.format(
                                "%s %s %s %s",
                                TranslationUtil.getString(context, R.string.repeat_prefix),
                                repeating.every,
                                TranslationUtil.getString(context, R.string.repeat_suffix_weeks),
                                days,
                            )
                        }
                    }
                    Assignment.Repeating.Type.MONTHLY -> {
                        // The stored string "last" is shown translated, and numeric days are
                        // printed as they are.
                        val day = if (repeating.dayOfMonth == "last") {
                            TranslationUtil.getString(context, R.string.last)
                        } else {
                            repeating.dayOfMonth
                        }
                        time?.let {
                            String.format(
                                "%s %s %s %s %s %s %s",
                                TranslationUtil.getString(context, R.string.repeat_prefix),
                                repeating.every,
                                TranslationUtil.getString(context, R.string.repeat_suffix_months),
                                day,
                                TranslationUtil.getString(context, R.string.day),
                                TranslationUtil.getString(context, R.string.datetime_at),
                                time.formatTime(context = context),
                            )
                        } ?: kotlin.run {
                            String.format(
                                "%s %s %s %s %s",
                                TranslationUtil.getString(context, R.string.repeat_prefix),
                                repeating.every,
                                TranslationUtil.getString(context, R.string.repeat_suffix_months),
                                day,
                                TranslationUtil.getString(context, R.string.day),
                            )
                        }
                    }
                    Assignment.Repeating.Type.YEARLY -> {
                        String.format("%s %s",
                            TranslationUtil.getString(context, R.string.repeat),
                            TranslationUtil.getString(context, R.string.yearly),
                        )
                    }
               }
            }
            return TranslationUtil.getString(context, R.string.does_not_repeat)
        }

        /**
         * Returns repeating <b>end</b> type text (Ends at the end of this guest's stay, Ends on a date).
         * <code>null</code> is returned for <b>End Type = NEVER</b> and for a <code>null</code> repeating.
         *
         * @param context The context
         * @param repeating The repeating
         */
        fun getRepeatingEndTypeText(context: Context, repeating: Assignment.Repeating?): String? {
            // End dates here use the two-digit-year dd.MM.yy format, unlike the four-digit year
            // shown in the dialog's radio label.
            repeating?.let {
                return when (repeating.endType) {
                    Assignment.Repeating.EndType.NEVER -> null
                    Assignment.Repeating.EndType.GUEST_STAY -> String.format(
                        "%s %s",
                        TranslationUtil.getString(context, R.string.ends),
                        TranslationUtil.getString(context, R.string.at_the_end_of_guest_stay),
                    )
                    Assignment.Repeating.EndType.DATE -> String.format(
                        "%s %s",
                        TranslationUtil.getString(context, R.string.ends),
                        FormatUtils.formatDate("dd.MM.yy", repeating.endType.date),
                    )
                }
            }
            return null
        }
    }
}
