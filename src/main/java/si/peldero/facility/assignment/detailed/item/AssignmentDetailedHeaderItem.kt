/*
 * Builds and refreshes the display state for an assignment's header row from an Assignment, its
 * optional Space, an optional consumption record, the user list and developer preferences. All
 * fields are mutable and are written in place. updateItem fills every group of fields and returns
 * the same instance, and newItem creates an item with only a view type and then calls it.
 * updateSpace redoes just the space and assignee text, because the assignee fallback reads the
 * space. updateConsumption redoes just the consumption icon.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.AssignmentTag
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Settings
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.preferences.getDeveloperOptionSeeIds
import si.peldero.common.preferences.getDeveloperOptionSeeSyncState
import si.peldero.common.utils.FormatUtils
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.spaces.adapter.SpaceDataItem
import si.peldero.facility.tasks.add.details.TaskRepeatingDialog
import si.peldero.facility.util.SpaceViewType
import si.peldero.facility.util.calculateDueTime
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.getPriorityBgTintRes
import si.peldero.facility.util.getPriorityText
import si.peldero.facility.util.getPriorityTextColorRes

/**
 * Every display field starts null or false until updateItem runs, so a bare constructor call gives
 * an empty header. viewType is fixed at creation, while sortOrder can be replaced on each update.
 */
data class AssignmentDetailedHeaderItem(
    var assignmentIdText: String? = null,
    var syncStateText: String? = null,
    var spaceDataItem: SpaceDataItem? = null,
    var customSpaceText: String? = null,
    var priorityText: String? = null,
    var priorityTextColor: ColorStateList? = null,
    var priorityBgTint: ColorStateList? = null,
    var reportedByGuestIconVisible: Boolean = false,
    var consumptionIconResId: Int? = null,
    var attachmentIconVisible: Boolean = false,
    var repeatingIconVisible: Boolean = false,
    var outsourceIconVisible: Boolean = false,
    var dueText: String? = null,
    var remainingTimeText: CharSequence? = null,
    var submittedByText: String? = null,
    var assignedToText: String? = null,
    var repeatingTypeText: String? = null,
    var repeatingEndTypeText: String? = null,
    var outsourceText: String? = null,
    override val viewType: Int,
    override var sortOrder: Int? = AbstractSortableItem.SORT_ORDER_DEFAULT
) : AbstractSortableItem<Int>() {

    /**
     * A data-class copy is shallow, so the copy shares the same SpaceDataItem, ColorStateList and
     * CharSequence references as this item.
     */
    override fun copyData(): AssignmentDetailedHeaderItem = copy()

    /**
     * The header adds no search terms; an empty list comes back on every call.
     */
    override fun getSearchValues(): List<String> = emptyList()

    /**
     * Each call overwrites the ID, sync, priority, icon, due, remaining-time, submitter, repeating
     * and outsource fields. Leaving sortOrder out keeps the current value. Space fields may be
     * left as they were, as described in updateSpaceData.
     */
    fun updateItem(
        context: Context,
        assignment: Assignment,
        space: Space?,
        consumption: AssignmentConsumption?,
        users: List<FlexUser>,
        sharedPreferences: SharedPreferences,
        languageId: String,
        sortOrder: Int? = this.sortOrder
    ): AssignmentDetailedHeaderItem {

        // ID = ###
        assignmentIdText = if (sharedPreferences.getDeveloperOptionSeeIds())
            "ID = ${assignment.id}"
        else
            null

        // sync = ###
        syncStateText = if (sharedPreferences.getDeveloperOptionSeeSyncState())
            "sync = ${assignment.sync_flag}"
        else
            null

        // Space
        updateSpaceData(
            context = context,
            assignment = assignment,
            space = space,
            preferences = sharedPreferences,
            languageId = languageId
        )

        // The priority label is looked up through TranslationUtil, using the resource chosen by
        // getPriorityText(false).
        priorityText = TranslationUtil.getString(context, assignment.getPriorityText(false))
        // ColorStateList.valueOf wraps one color that applies to every view state.
        priorityTextColor = ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                assignment.getPriorityTextColorRes()
            )
        )
        priorityBgTint = ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                assignment.getPriorityBgTintRes()
            )
        )

        val repeatingData = assignment.repeatingData
        // The outsource check runs once here and feeds both the icon flag and outsourceText
        // further down.
        val hasOutsource = assignment.tags.contains(AssignmentTag.OutSource.value)

        reportedByGuestIconVisible = assignment.tags
                .contains(AssignmentTag.ReportedByGuest.value)
        // The same public setter is reused, so a null consumption also clears the icon here.
        updateConsumption(consumption)
        attachmentIconVisible = assignment.userFiles.isNotEmpty()
        repeatingIconVisible = repeatingData != null
        outsourceIconVisible = hasOutsource

        // A null due date leaves dueText null. Otherwise the translated label is followed by the
        // date as day.month.year and 24-hour time.
        dueText = assignment.due
            ?.let { due ->
                "${
                    TranslationUtil.getString(context, R.string.due_date)
                }: ${
                    FormatUtils.formatDate("dd.MM.yyyy HH:mm", due)
                }"
            }

        // The color depends only on whether the calculated string holds a minus sign anywhere: red
        // if it does, teal green if not.
        val calculatedDueTime = assignment.calculateDueTime(context)
        remainingTimeText =
            calculatedDueTime
                ?.let {

                    val textColor = ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            if (it.contains("-")) R.color.red else R.color.teal_green
                        )
                    )

                    // Trace for "A:-5": dropping "-" gives "A:5", and splitting and rejoining on
                    // ":" gives "A: 5". The span then starts just past the first ": " and runs to
                    // the end, so only "5" is colored.
                    SpannableString(
                        it.replace("-", "")
                            .split(":")
                            .joinToString(": ")
                    ).apply {
                        // When the text has no ":", indexOf returns -1 and the span starts at
                        // index 1, so everything after the first character is colored.
                        setSpan(
                            textColor,
                            indexOf(": ") + 2,
                            length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }

        // The creator lookup can give null, and getFullName is then called on that nullable
        // result.
        val assignUser = users.firstOrNull { it.id == assignment.createdById }
        submittedByText =
            "${TranslationUtil.getString(context, R.string.submitted_by)} ${assignUser.getFullName(context)}"

        // Team Member
        updateAssignees(
            context = context,
            assignment = assignment,
            space = space,
            users = users
        )

        // Both repeating texts stay null for assignments that do not repeat.
        repeatingTypeText = repeatingData
            ?.let {
                TaskRepeatingDialog.getRepeatingTypeText(
                    context = context,
                    time = assignment.show_in_future,
                    repeating = repeatingData
                )
            }

        repeatingEndTypeText = repeatingData
            ?.let {
                TaskRepeatingDialog.getRepeatingEndTypeText(
                    context = context,
                    repeating = repeatingData
                )
            }

        outsourceText = if (hasOutsource)
            TranslationUtil.getString(context, R.string.assignment_is_outsourced)
        else
            null

        // This writes back the passed sortOrder, or the current one when none was given.
        this.sortOrder = sortOrder
        return this
    }

    /**
     * Space and assignee text are refreshed together because the cleaning-maid assignee fallback
     * reads the space's default cleanup.
     */
    fun updateSpace(
        context: Context,
        assignment: Assignment,
        space: Space?,
        users: List<FlexUser>,
        sharedPreferences: SharedPreferences,
        languageId: String
    ): AssignmentDetailedHeaderItem {
        updateSpaceData(
            context = context,
            assignment = assignment,
            space = space,
            preferences = sharedPreferences,
            languageId = languageId
        )

        updateAssignees(
            context = context,
            assignment = assignment,
            space = space,
            users = users
        )

        return this
    }

    /**
     * A null consumption, or a null addon type, clears the icon.
     */
    fun updateConsumption(consumption: AssignmentConsumption?): AssignmentDetailedHeaderItem {

        consumptionIconResId = consumption?.getAddonType()?.iconResId

        return this
    }

    private fun updateSpaceData(
        context: Context,
        assignment: Assignment,
        space: Space?,
        preferences: SharedPreferences,
        languageId: String
    ) {

        // id_space is only consulted when no Space object was passed in.
        val customSpaceId = assignment.id_space

        if (space != null) {

            // The existing SpaceDataItem is kept when both its space id and document reference
            // match, and a new one is built otherwise. Either way it is refreshed with the Workday
            // cleanup type and the ASSIGNMENT_DETAILED view type.
            spaceDataItem = (spaceDataItem
                ?.let {
                    if (
                        it.spaceId != space.id
                        || it.spaceDocumentReferenceId != space.documentReferenceId
                    ) {
                        SpaceDataItem(
                            space.id,
                            space.documentReferenceId
                        )
                    } else
                        it
                } ?: SpaceDataItem(
                    space.id,
                    space.documentReferenceId
                ))
                .updateItem(
                    context = context,
                    sharedPreferences = preferences,
                    cleanupType = SpacesType.Workday,
                    space = space,
                    languageId = languageId,
                    viewType = SpaceViewType.ASSIGNMENT_DETAILED
                )

            // Clearing the custom text leaves only one of the two space forms filled.
            customSpaceText = null

        } else if (customSpaceId != null) {

            // This looks up the space name by the id as a string and then by languageId; a missing
            // entry at either level gives null.
            customSpaceText = Settings.spaces_lang
                ?.get(customSpaceId.toString())
                ?.get(languageId)
            spaceDataItem = null

        } else if (assignment.custom_space != null) {

            // If space, id_space and custom_space are all null, neither spaceDataItem nor
            // customSpaceText is changed, so earlier values stay in place.
            customSpaceText = assignment.custom_space
            spaceDataItem = null
        }
    }

    private fun updateAssignees(
        context: Context,
        assignment: Assignment,
        space: Space?,
        users: List<FlexUser>
    ) {
        // Explicit assignees win, and their names are joined with joinToString's default ", "
        // separator. The space's default cleanup assignee is used only when the cleaning-maid tag
        // is present and a space was given.
        val assignToText = if (assignment.assignees.isNotEmpty()) {
            assignment.assignees
                .joinToString { assigneeId ->
                    users.firstOrNull { it.id == assigneeId }
                        .getFullName(context)
                }

        } else if (assignment.tags
                .contains(AssignmentTag.AssignedToSpaceCleaningMaid.value)
            && space != null
        ) {

            // A missing default cleanup or assignee id gives null, so no assignee line is shown.
            space.getDefaultCleanup()?.assignedToId
                ?.let {
                    // The cleanup's assignee id is converted with toLong before being compared
                    // with user ids.
                    users.firstOrNull { assignedToId -> assignedToId.id == it.toLong() }
                        .getFullName(context)
                }

        } else {
            null
        }

        // No assignee leaves assignedToText null; otherwise the names follow the translated
        // "assigned to" label.
        assignedToText = assignToText
            ?.let {
                "${TranslationUtil.getString(context, R.string.assigned_to)} $it"
            }
    }

    companion object {

        /**
         * The item starts with only viewType set and is fully filled by updateItem before it is
         * returned.
         */
        fun newItem(
            context: Context,
            assignment: Assignment,
            space: Space?,
            consumption: AssignmentConsumption?,
            users: List<FlexUser>,
            sharedPreferences: SharedPreferences,
            languageId: String,
            viewType: Int,
            sortOrder: Int?
        ): AssignmentDetailedHeaderItem =
            AssignmentDetailedHeaderItem(viewType = viewType)
                .updateItem(
                    context = context,
                    assignment = assignment,
                    space = space,
                    consumption = consumption,
                    users = users,
                    sharedPreferences = sharedPreferences,
                    languageId = languageId,
                    sortOrder = sortOrder
                )
    }

}
