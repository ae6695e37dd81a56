/*
 * Builds and holds the display-ready state of one assignment row in a FlexListAdapter list.
 * newItem creates an item keyed by the assignment's document reference id and numeric id. It then
 * runs the long updateItem overload, which turns an Assignment, its space, consumption, users and
 * language into texts, colours, icon resources, visibility flags and epoch-millisecond day and
 * month bounds. The other updateItem overload copies an already built item's values onto this
 * instance, and updateDueTime refreshes only the due texts and reports whether they changed.
 * Clicks on the row or its state icon reach an OnClickListener, which has to be set with
 * setClickListener first.
 */
package si.peldero.facility.tasks.list

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.firebase.Timestamp
import java.util.Calendar
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.AssignmentTag
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Attributes
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Space
import si.peldero.common.preferences.getDeveloperOptionSeeIds
import si.peldero.common.preferences.getDeveloperOptionSeeSyncState
import si.peldero.common.utils.DayOfWeek
import si.peldero.common.utils.MonthOfYear
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.calculateDueTime
import si.peldero.facility.util.getAssignmentState
import si.peldero.facility.util.getAssignmentUserText
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.getPriorityBgTintRes
import si.peldero.facility.util.getPriorityText
import si.peldero.facility.util.getPriorityTextColorRes
import si.peldero.facility.util.getStateImageRes
import si.peldero.facility.util.getTypeIconResId

/**
 * Each created, due and future date is stored as a localized month name, a day of month and a
 * short weekday name. It also gets a day key one millisecond after local midnight and the first
 * and last millisecond of its month. The due and future values are null when the assignment has no
 * such date. Equality, hashing and copy come from these constructor properties only.
 */
data class AssignmentDataItem(
    val assignmentDocumentReferenceId: String,
    var assignmentId: Long,
    var assignmentIdText: String? = null,
    var syncFlagText: String? = null,
    var created: Timestamp = Timestamp.now(),

    var createdDay: Long = 0,
    var createdMonthRangeFrom: Long = 0,
    var createdMonthRangeTo: Long = 0,
    var createdMonthText: String? = null,
    var createdDayOfMonth: Int = 0,
    var createdDayOfWeekText: String = "",
    var priority: Int = Assignment.DEFAULT_PRIORITY,
    var spaceId: Long? = null,
    var parentMatchingFilters: List<Long>? = null,
    var assignmentType: AssignmentType = AssignmentType.Task,
    @DrawableRes var typeIconResId: Int = 0,
    var codeId: Long? = null,
    var codeText: String? = null,
    var assignees: Map<Long, String>? = null,
    var assignmentText: String? = null,
    var spaceText: String? = null,
    var priorityText: String? = null,
    var priorityShortText: String? = null,
    var priorityTextColor: ColorStateList? = null,
    var priorityBgTint: ColorStateList? = null,
    var repeatingIconVisibility: Boolean = false,
    var attachmentIconVisibility: Boolean = false,
    var guestInRoomIconVisibility: Boolean = false,
    var reportedByGuestIconVisibility: Boolean = false,
    var commentIconVisibility: Boolean = false,
    var consumptionIconVisibility: Boolean = false,
    @DrawableRes var consumptionIconResId: Int = 0,
    var outsourceVisibility: Boolean = false,
    var outsourceText: String? = null,
    var dueVisibility: Boolean = false,
    var duePrefix: String? = null,
    var dueDate: Timestamp? = null,

    var dueDay: Long? = null,
    var dueMonthRangeFrom: Long? = null,
    var dueMonthRangeTo: Long? = null,
    var dueMonthText: String? = null,
    var dueDayOfMonth: Int? = null,
    var dueDayOfWeekText: String? = null,

    var dueTime: String? = null,
    var dueText: String? = null,
    var dueTextColor: ColorStateList? = null,
    var futureDate: Timestamp? = null,

    var futureDay: Long? = null,
    var futureMonthRangeFrom: Long? = null,
    var futureMonthRangeTo: Long? = null,
    var futureMonthText: String? = null,
    var futureDayOfMonth: Int? = null,
    var futureDayOfWeekText: String? = null,

    var submittedByText: String? = null,
    var subAssignmentVisibility: Boolean = false,
    var subAssignmentText: String? = null,
    var state: Assignment.State = Assignment.State.SUBMITTED,
    var stateEnabled: Boolean = false,
    @DrawableRes var stateIconResId: Int = 0,
    var stateText: String? = null,
    var assignmentStateText: String? = null,
    var matchingFilters: List<Long> = emptyList()
) : FlexListAdapter.DataItem() {
    // Kept out of the constructor, so it takes no part in equals, hashCode or copy, and a copy
    // made by copyData starts without a listener.
    private var onClickListener: OnClickListener? = null

    // Data class copy is shallow: the new item shares its lists, maps and ColorStateList objects
    // with this one.
    override fun copyData() = copy()

    // Only non-null texts are returned, so a missing space, due or sub-assignment text simply
    // drops out; ids, priority and date bounds are not part of the list.
    override fun getSearchValues() = listOfNotNull(
        spaceText,
        assignmentText,
        stateText,
        submittedByText,
        duePrefix,
        dueText,
        subAssignmentText
    )

    // Replaces any earlier listener; until this is called, both invoke methods do nothing.
    fun setClickListener(listener: OnClickListener) {
        onClickListener = listener
    }

    // Copies every constructor property of dataItem onto this instance and returns this, so the
    // same object is updated in place. assignmentDocumentReferenceId is a val and the click
    // listener lives outside the constructor, so both keep this item's own values.
    fun updateItem(dataItem: AssignmentDataItem) = apply {
        assignmentId = dataItem.assignmentId
        assignmentIdText = dataItem.assignmentIdText
        syncFlagText = dataItem.syncFlagText
        created = dataItem.created

        createdDay = dataItem.createdDay
        createdMonthRangeFrom = dataItem.createdMonthRangeFrom
        createdMonthRangeTo = dataItem.createdMonthRangeTo
        createdMonthText = dataItem.createdMonthText
        createdDayOfMonth = dataItem.createdDayOfMonth
        createdDayOfWeekText = dataItem.createdDayOfWeekText

        priority = dataItem.priority
        spaceId = dataItem.spaceId
        parentMatchingFilters = dataItem.parentMatchingFilters
        assignmentType = dataItem.assignmentType
        typeIconResId = dataItem.typeIconResId
        codeId = dataItem.codeId
        codeText = dataItem.codeText
        assignees = dataItem.assignees
        assignmentText = dataItem.assignmentText
        spaceText = dataItem.spaceText
        priorityText = dataItem.priorityText
        priorityShortText = dataItem.priorityShortText
        priorityTextColor = dataItem.priorityTextColor
        priorityBgTint = dataItem.priorityBgTint
        repeatingIconVisibility = dataItem.repeatingIconVisibility
        attachmentIconVisibility = dataItem.attachmentIconVisibility
        guestInRoomIconVisibility = dataItem.guestInRoomIconVisibility
        reportedByGuestIconVisibility = dataItem.reportedByGuestIconVisibility
        commentIconVisibility = dataItem.commentIconVisibility
        consumptionIconVisibility = dataItem.consumptionIconVisibility
        consumptionIconResId = dataItem.consumptionIconResId
        outsourceVisibility = dataItem.outsourceVisibility
        outsourceText = dataItem.outsourceText
        dueVisibility = dataItem.dueVisibility
        duePrefix = dataItem.duePrefix
        dueDate = dataItem.dueDate

        dueDay = dataItem.dueDay
        dueMonthRangeFrom = dataItem.dueMonthRangeFrom
        dueMonthRangeTo = dataItem.dueMonthRangeTo
        dueMonthText = dataItem.dueMonthText
        dueDayOfMonth = dataItem.dueDayOfMonth
        dueDayOfWeekText = dataItem.dueDayOfWeekText

        dueTime = dataItem.dueTime
        dueText = dataItem.dueText
        dueTextColor = dataItem.dueTextColor
        futureDate = dataItem.futureDate

        futureDay = dataItem.futureDay
        futureMonthRangeFrom = dataItem.futureMonthRangeFrom
        futureMonthRangeTo = dataItem.futureMonthRangeTo
        futureMonthText = dataItem.futureMonthText
        futureDayOfMonth = dataItem.futureDayOfMonth
        futureDayOfWeekText = dataItem.futureDayOfWeekText

        submittedByText = dataItem.submittedByText
        subAssignmentVisibility = dataItem.subAssignmentVisibility
        subAssignmentText = dataItem.subAssignmentText
        state = dataItem.state
        stateEnabled = dataItem.stateEnabled
        stateIconResId = dataItem.stateIconResId
        stateText = dataItem.stateText
        assignmentStateText = dataItem.assignmentStateText
        matchingFilters = dataItem.matchingFilters
    }

    // Fills every display field from assignment and returns this. spaceText and codeText arrive
    // already resolved. space supplies the guest attribute and the state rules, consumption the
    // addon icon, userMap the names for assignees and the submitted-by line, and languageId picks
    // the message translation. One Calendar instance is reused for the created, due and future
    // dates, so each block sets its time before reading it.
    fun updateItem(
        context: Context,
        sharedPreferences: SharedPreferences,
        assignment: Assignment,
        spaceText: String?,
        codeText: String?,
        space: Space?,
        consumption: AssignmentConsumption?,
        userMap: Map<Long, FlexUser>,
        languageId: String
    ) = apply {
        // Declared nullable because it is set to null below when there is no show_in_future date;
        // until then it holds the instance created here.
        var calendar: Calendar? = Calendar.getInstance()

        assignmentId = assignment.id
        // Debug labels such as "ID = 42" appear only when the matching developer option is on;
        // otherwise the fields are null.
        assignmentIdText = if (getDeveloperOptionSeeIds(sharedPreferences)) "ID = ${assignment.id}" else null
        syncFlagText = if (getDeveloperOptionSeeSyncState(sharedPreferences)) "sync = ${assignment.sync_flag}" else null
        assignmentType = assignment.assignmentType

        created = assignment.created
        // Month and weekday names are read first, while the calendar still holds the exact
        // creation instant; the truncation below changes the fields they depend on.
        calendar!!.time = assignment.created.toDate()
        createdMonthText =
            TranslationUtil.getString(context, MonthOfYear.fromCalendarValue(calendar!!.get(Calendar.MONTH)).titleResId)
        createdDayOfMonth = calendar!!.get(Calendar.DAY_OF_MONTH)
        createdDayOfWeekText =
            TranslationUtil.getString(
                context,
                DayOfWeek.fromCalendarValue(calendar!!.get(Calendar.DAY_OF_WEEK)).shortTitleResId
            )
        // Truncates to local midnight but with MILLISECOND 1, so createdDay is midnight plus one
        // millisecond and always lies at least one millisecond after createdMonthRangeFrom.
        calendar!!.set(Calendar.HOUR_OF_DAY, calendar!!.getMinimum(Calendar.HOUR_OF_DAY))
        calendar!!.set(Calendar.MINUTE, calendar!!.getMinimum(Calendar.MINUTE))
        calendar!!.set(Calendar.SECOND, calendar!!.getMinimum(Calendar.SECOND))
        calendar!!.set(Calendar.MILLISECOND, 1)
        val createdDayFrom = calendar!!.timeInMillis
        // Must run after createdDayFrom is taken, because moving to day 1 discards the creation
        // day. The result is the first millisecond of the month: day 1, 00:00:00.000 local time.
        calendar!!.set(Calendar.DAY_OF_MONTH, calendar!!.getMinimum(Calendar.DAY_OF_MONTH))
        calendar!!.set(Calendar.HOUR_OF_DAY, calendar!!.getMinimum(Calendar.HOUR_OF_DAY))
        calendar!!.set(Calendar.MINUTE, calendar!!.getMinimum(Calendar.MINUTE))
        calendar!!.set(Calendar.SECOND, calendar!!.getMinimum(Calendar.SECOND))
        calendar!!.set(Calendar.MILLISECOND, calendar!!.getMinimum(Calendar.MILLISECOND))
        createdMonthRangeFrom = calendar!!.timeInMillis
        // The calendar is already on day 1 of the right month, so getActualMaximum gives that
        // month's length, e.g. 28 for a 28-day February or 31 for a 31-day month. With the time
        // maxima, this gives the month's last millisecond, 23:59:59.999.
        calendar!!.set(Calendar.DAY_OF_MONTH, calendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
        calendar!!.set(Calendar.HOUR_OF_DAY, calendar!!.getMaximum(Calendar.HOUR_OF_DAY))
        calendar!!.set(Calendar.MINUTE, calendar!!.getMaximum(Calendar.MINUTE))
        calendar!!.set(Calendar.SECOND, calendar!!.getMaximum(Calendar.SECOND))
        calendar!!.set(Calendar.MILLISECOND, calendar!!.getMaximum(Calendar.MILLISECOND))
        createdMonthRangeTo = calendar!!.timeInMillis
        createdDay = createdDayFrom

        priority = assignment.priority
        spaceId = assignment.id_space
        // Null when there is no parent assignment.
        parentMatchingFilters = assignment.parentAssignment?.matchingFilters
        // Missing tags and space attributes become empty lists, so the contains checks below yield
        // false instead of failing.
        val tags = assignment
            .tags
            ?.toList()
            ?: emptyList()
        val attributes = space?.attributes?.toList() ?: emptyList()
        typeIconResId = assignment.getTypeIconResId()
        this.spaceText = spaceText
        codeId = assignment.id_assignment_code
        this.codeText = codeText
        // Null, not an empty map, when there are no assignees. Otherwise each assignee id maps to
        // a name from getFullName; the userMap lookup may return null, and that null is passed on
        // as is.
        assignees = assignment
            .assignees
            .takeIf { it.isNotEmpty() }
            ?.map { recipientId ->
                recipientId to userMap[recipientId].getFullName(context)
            }
            ?.toMap()
        // A non-empty message is replaced by its translation for languageId when one exists,
        // trailing whitespace is trimmed, and a non-blank code is prefixed. For example, codeText
        // "A1" with message "Check lamp  " gives "A1 - Check lamp". With a null or empty message,
        // the code text alone is shown, and it may itself be null.
        assignmentText = if (assignment.message != null && assignment.message!!.isNotEmpty()) {
            val translatedMessage = assignment
                .additionalData
                ?.translations
                ?.get(languageId)
                ?.translation
                ?: assignment.message

            if (codeText.isNullOrBlank()) {
                translatedMessage?.trimEnd()?.toString()
            } else {
                String.format("%s - %s", codeText, translatedMessage?.trimEnd()?.toString())
            }
        } else {
            codeText
        }
        // false asks for the full priority label, true for the short one.
        priorityText = TranslationUtil.getString(context, assignment.getPriorityText(false))
        priorityShortText = TranslationUtil.getString(context, assignment.getPriorityText(true))
        priorityTextColor = ColorStateList.valueOf(ContextCompat.getColor(context, assignment.getPriorityTextColorRes()))
        priorityBgTint = ColorStateList.valueOf(ContextCompat.getColor(context, assignment.getPriorityBgTintRes()))
        repeatingIconVisibility = assignment.repeatingData != null
        attachmentIconVisibility = assignment.userFiles.isNotEmpty()
        guestInRoomIconVisibility = attributes.contains(Attributes.OCCUPIED_BY_GUEST)
        reportedByGuestIconVisibility = tags.contains(AssignmentTag.ReportedByGuest.value)
        commentIconVisibility = assignment.comments.isNotEmpty()
        consumptionIconVisibility = consumption != null
        // 0 means no icon, used when there is no consumption or its addon type is null.
        consumptionIconResId = consumption?.getAddonType()?.iconResId ?: 0
        outsourceVisibility = assignment.isForOutSource
        // Always filled; outsourceVisibility decides whether it is shown.
        outsourceText = TranslationUtil.getString(context, R.string.assignment_is_outsourced)

        // Runs before the due calendar block and sets dueTime, dueText, duePrefix, dueTextColor,
        // dueVisibility and dueDate; its Boolean result is not used here.
        updateDueTime(context, assignment)

        // The due date reuses the shared calendar without clearing it when there is no due date.
        val dueCalendar = assignment.due?.let {
            // dueCalendar is the same object as calendar, not a copy, so the truncations below
            // also move calendar; the future block sets its time again before reading it.
            calendar!!.time = it.toDate()
            calendar
        }
        dueMonthText = dueCalendar?.let {
            TranslationUtil.getString(context, MonthOfYear.fromCalendarValue(it.get(Calendar.MONTH)).titleResId)
        }
        dueDayOfMonth = dueCalendar?.get(Calendar.DAY_OF_MONTH)
        dueDayOfWeekText = dueCalendar?.let {
            TranslationUtil.getString(
                context,
                DayOfWeek.fromCalendarValue(it.get(Calendar.DAY_OF_WEEK)).shortTitleResId
            )
        }
        // Same sequence as for the created date: day key at midnight plus 1 ms, then month start,
        // then month end. All three stay null when there is no due date.
        val dueDayFrom = dueCalendar?.let {
            it.set(Calendar.HOUR_OF_DAY, it.getMinimum(Calendar.HOUR_OF_DAY))
            it.set(Calendar.MINUTE, it.getMinimum(Calendar.MINUTE))
            it.set(Calendar.SECOND, it.getMinimum(Calendar.SECOND))
            it.set(Calendar.MILLISECOND, 1)
            it.timeInMillis
        }
        // Moving to day 1 here depends on dueDayFrom having been taken already.
        dueMonthRangeFrom = dueCalendar?.let {
            it.set(Calendar.DAY_OF_MONTH, it.getMinimum(Calendar.DAY_OF_MONTH))
            it.set(Calendar.HOUR_OF_DAY, it.getMinimum(Calendar.HOUR_OF_DAY))
            it.set(Calendar.MINUTE, it.getMinimum(Calendar.MINUTE))
            it.set(Calendar.SECOND, it.getMinimum(Calendar.SECOND))
            it.set(Calendar.MILLISECOND, it.getMinimum(Calendar.MILLISECOND))
            it.timeInMillis
        }
        // Uses the day count of the due month, since the calendar is already on its first day.
        dueMonthRangeTo = dueCalendar?.let {
            it.set(Calendar.DAY_OF_MONTH, it.getActualMaximum(Calendar.DAY_OF_MONTH))
            it.set(Calendar.HOUR_OF_DAY, it.getMaximum(Calendar.HOUR_OF_DAY))
            it.set(Calendar.MINUTE, it.getMaximum(Calendar.MINUTE))
            it.set(Calendar.SECOND, it.getMaximum(Calendar.SECOND))
            it.set(Calendar.MILLISECOND, it.getMaximum(Calendar.MILLISECOND))
            it.timeInMillis
        }
        dueDay = dueDayFrom

        // futureDate keeps the raw timestamp; the fields below hold its derived parts.
        futureDate = assignment.show_in_future
        // calendar becomes null when show_in_future is null, which makes every future field below
        // null. Otherwise it takes the future instant and goes through the same day and month
        // truncation as the created date.
        calendar = assignment.show_in_future?.let {
            calendar!!.time = it.toDate()
            calendar
        }
        futureMonthText = calendar?.run {
            TranslationUtil.getString(context, MonthOfYear.fromCalendarValue(calendar!!.get(Calendar.MONTH)).titleResId)
        }
        futureDayOfMonth = calendar?.get(Calendar.DAY_OF_MONTH)
        futureDayOfWeekText = calendar?.run {
            TranslationUtil.getString(
                context,
                DayOfWeek.fromCalendarValue(calendar!!.get(Calendar.DAY_OF_WEEK)).shortTitleResId
            )
        }
        val futureDayFrom = calendar?.let {
            calendar!!.set(Calendar.HOUR_OF_DAY, calendar!!.getMinimum(Calendar.HOUR_OF_DAY))
            calendar!!.set(Calendar.MINUTE, calendar!!.getMinimum(Calendar.MINUTE))
            calendar!!.set(Calendar.SECOND, calendar!!.getMinimum(Calendar.SECOND))
            calendar!!.set(Calendar.MILLISECOND, 1)
            calendar!!.timeInMillis
        }
        futureMonthRangeFrom = calendar?.let {
            calendar!!.set(Calendar.DAY_OF_MONTH, calendar!!.getMinimum(Calendar.DAY_OF_MONTH))
            calendar!!.set(Calendar.HOUR_OF_DAY, calendar!!.getMinimum(Calendar.HOUR_OF_DAY))
            calendar!!.set(Calendar.MINUTE, calendar!!.getMinimum(Calendar.MINUTE))
            calendar!!.set(Calendar.SECOND, calendar!!.getMinimum(Calendar.SECOND))
            calendar!!.set(Calendar.MILLISECOND, calendar!!.getMinimum(Calendar.MILLISECOND))
            calendar!!.timeInMillis
        }
        futureMonthRangeTo = calendar?.let {
            calendar!!.set(Calendar.DAY_OF_MONTH, calendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
            calendar!!.set(Calendar.HOUR_OF_DAY, calendar!!.getMaximum(Calendar.HOUR_OF_DAY))
            calendar!!.set(Calendar.MINUTE, calendar!!.getMaximum(Calendar.MINUTE))
            calendar!!.set(Calendar.SECOND, calendar!!.getMaximum(Calendar.SECOND))
            calendar!!.set(Calendar.MILLISECOND, calendar!!.getMaximum(Calendar.MILLISECOND))
            calendar!!.timeInMillis
        }
        futureDay = futureDayFrom

        // The text depends on the state and on the creator and completer looked up in userMap;
        // either lookup may be null.
        submittedByText = context.getAssignmentUserText(
            assignment.state,
            userMap[assignment.createdById],
            userMap[assignment.completedById]
        )
        subAssignmentVisibility = assignment.subAssignments.isNotEmpty()
        // subAssignmentText is assigned only when there are sub-assignments.
        if (subAssignmentVisibility) {
            // Counts DONE sub-assignments against the total; 2 done out of 5 gives "2/5".
            subAssignmentText = String.format("%s/%s", assignment.subAssignments.count { it.state == Assignment.State.DONE }, assignment.subAssignments.size)
        }
        state = assignment.state
        // stateText is built from the assignment and its space, while assignmentStateText is the
        // plain translated state title.
        stateText = context.getAssignmentState(assignment, space)
        assignmentStateText = TranslationUtil.getString(context, assignment.state.titleResId)
        // The pair carries whether the state control is enabled first and its icon resource
        // second.
        val stateImageData = assignment.getStateImageRes(space)
        stateEnabled = stateImageData.first
        stateIconResId = stateImageData.second
        matchingFilters = assignment.matchingFilters
    }

    /**
     * @return Whether or not a due time/date has changed and should be updated.
     */
    fun updateDueTime(context: Context, assignment: Assignment): Boolean {
        // May return null or an empty string; both mean there is no due text to show.
        val dueDateAndTimeText = assignment.calculateDueTime(context)
        // Compares with the cached dueTime, so a repeat call with unchanged text changes nothing
        // and returns false. When the text changes to null or empty, only dueVisibility, dueTime
        // and dueDate are reset; duePrefix, dueText and dueTextColor keep their earlier values.
        return if (dueTime != dueDateAndTimeText) {
            var dueDateTextVisible = false
            if (dueDateAndTimeText != null && dueDateAndTimeText != "") {
                // Any "-" anywhere in the text makes it red; otherwise it is teal green.
                dueTextColor =
                    ColorStateList
                        .valueOf(
                            ContextCompat.getColor(context,
                                if (dueDateAndTimeText.contains("-")) {
                                    R.color.red
                                } else {
                                    R.color.teal_green
                                }
                            )
                        )
                // Every "-" is removed and the rest is split on ":"; the first token becomes the
                // prefix and the last the text. "-A:B" gives red, prefix "A" and text "B". "A"
                // alone gives "A" for both, and "A:B:C" keeps "A" and "C" and drops "B".
                val tokens = dueDateAndTimeText.replace("-", "").split(":")
                duePrefix = tokens.first()
                dueText = tokens.last()
                dueDateTextVisible = true
            }
            dueVisibility = dueDateTextVisible
            dueTime = dueDateAndTimeText
            // dueDate is refreshed only here, and only when the text changed.
            dueDate = assignment.due
            true
        } else {
            false
        }
    }

    // Does nothing when no listener has been set.
    fun invokeClickListener() {
        onClickListener?.onAssignmentClicked(assignmentId, assignmentDocumentReferenceId, assignmentType)
    }

    // Like invokeClickListener but for the state icon, and without the assignment type.
    fun invokeStateClickListener() {
        onClickListener?.onAssignmentStateClicked(assignmentId, assignmentDocumentReferenceId)
    }

    // newItem passes only the two ids to the constructor and leaves all display values to
    // updateItem, so every other property holds its default until that call returns.
    companion object {
        /**
         * Returns a new instance of [AssignmentDataItem] already set up.
         */
        fun newItem(
            context: Context,
            sharedPreferences: SharedPreferences,
            assignment: Assignment,
            spaceText: String?,
            codeText: String?,
            space: Space?,
            consumption: AssignmentConsumption?,
            userMap: Map<Long, FlexUser>,
            languageId: String
        ) = AssignmentDataItem(assignment.documentReference.id, assignment.id)
            .updateItem(context, sharedPreferences, assignment, spaceText, codeText, space, consumption, userMap, languageId)
    }

    // Receives row clicks and state-icon clicks; both carry the numeric assignment id and the
    // document reference id.
    interface OnClickListener {
        fun onAssignmentClicked(
            assignmentId: Long,
            assignmentDocumentReferenceId: String,
            assignmentType: AssignmentType
        )

        fun onAssignmentStateClicked(
            assignmentId: Long,
            assignmentDocumentReferenceId: String
        )
    }
}
