/*
 * Builds the display model for one sub-assignment row from an Assignment and its lookup data:
 * assignment codes, the space, and the users. The code resolves ids into ready-to-show text.
 * newItem creates the item with only its identity fields and then calls updateItem. updateItem
 * overwrites every display field and the sort order, so an existing item can also be refreshed in
 * place from a newer Assignment. The row text joins the code title with the translated or raw
 * message, and the state icon comes from getStateImageRes. Creator, completer and assignees are
 * matched by id against the users list.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import com.google.firebase.Timestamp
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentTag
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Space
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.util.getAssignmentUserText
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.getStateImageRes

/**
 * assignmentDocumentReferenceId is the only field that updateItem never changes, and the view
 * holder passes it to its click callbacks. Every other display default is replaced when updateItem
 * runs.
 */
data class AssignmentDetailedSubAssignmentItem(
    val assignmentDocumentReferenceId: String,
    var assignmentId: Long,
    var assignmentType: AssignmentType,
    var created: Timestamp = Timestamp.now(),
    var assignmentText: String? = null,
    var stateEnabled: Boolean = false,
    var stateIconResId: Int = 0,
    var submittedByText: String? = null,
    var assignedToText: String? = null,
    override val viewType: Int,
    override var sortOrder: Int? = SORT_ORDER_DEFAULT
) : AbstractSortableItem<Int>() {

    /**
     * Data-class copy, so the new instance holds the same property values, including viewType and
     * sortOrder.
     */
    override fun copyData(): AssignmentDetailedSubAssignmentItem =
        copy()

    /**
     * Returns an empty list, so search filtering has no text to match for this row.
     */
    override fun getSearchValues(): List<String> =
        emptyList()

    fun updateItem(
        context: Context,
        assignment: Assignment,
        assignmentCodes: List<AssignmentCodes>,
        space: Space?,
        users: List<FlexUser>,
        languageId: String,
        unknownText: String,
        sortOrder: Int?
    ) = apply {
        assignmentId = assignment.id
        assignmentType = assignment.assignmentType
        created = assignment.created

        // Falls back to unknownText when no code id matches or the title lookup returns null, so
        // assignmentText is non-null from here on.
        assignmentText = assignmentCodes
            .firstOrNull {
                it.id == assignment.id_assignment_code
            }?.getTitle(languageId)
            ?: unknownText

        // Example: title "Cleaning" and message "Spill  " give "Cleaning - Spill". A blank title
        // gives just "Spill". A translation for languageId is preferred over the raw message.
        if (!assignment.message.isNullOrEmpty()) {
            val translatedMessage = assignment.additionalData?.translations?.get(languageId)?.translation

            assignmentText = if (assignmentText.isNullOrBlank()) {
                (translatedMessage ?: assignment.message)?.trimEnd()
            } else {
                String.format(
                    "%s - %s",
                    assignmentText,
                    (translatedMessage ?: assignment.message)?.trimEnd()
                )
            }
        }

        val (enabled, res) = assignment.getStateImageRes(space)
        stateEnabled = enabled
        stateIconResId = res

        // Creator and completer are looked up by id and become null when absent from users.
        submittedByText =
            context.getAssignmentUserText(
                state = assignment.state,
                assignedBy = users.firstOrNull {
                    it.id == assignment.createdById
                },
                assignedTo = users.firstOrNull {
                    it.id == assignment.completedById
                }
            )

        assignedToText = users.let { list ->

            val name =
                when {
                    // Assignees take precedence over the cleaning tag. Each id is mapped to a full
                    // name, and the names are joined with ", ".
                    assignment.assignees.isNotEmpty() ->
                        assignment.assignees.joinToString {
                            list.firstOrNull { user ->
                                user.id == it
                            }.getFullName(context)
                        }

                    // Reached only when there are no assignees. A null space, a missing default
                    // cleanup or no assignedToId yields a null name.
                    assignment.tags.contains(AssignmentTag.AssignedToSpaceCleaningMaid.value) ->
                        space?.getDefaultCleanup()?.assignedToId?.let { assignedToId ->
                            list.firstOrNull {
                                it.id == assignedToId.toLong()
                            }.getFullName(context)
                        }

                    else ->
                        null
                }

            // A null name leaves assignedToText null, and the view holder then reports no text for
            // the assignee line. Otherwise the result is the localized assigned_to label, a space,
            // then the names.
            name?.let {
                String.format("%s %s", TranslationUtil.getString(context, R.string.assigned_to), it)
            }
        }

        // Replaced unconditionally, so passing null clears a previous sort order.
        this.sortOrder = sortOrder
    }

    companion object {

        /**
         * The created timestamp defaults to now here but is immediately overwritten with the
         * assignment's own value by updateItem.
         */
        fun newItem(
            context: Context,
            assignment: Assignment,
            assignmentCodes: List<AssignmentCodes>,
            space: Space?,
            users: List<FlexUser>,
            languageId: String,
            unknownText: String,
            viewType: Int,
            sortOrder: Int?
        ): AssignmentDetailedSubAssignmentItem =
            AssignmentDetailedSubAssignmentItem(
                assignmentDocumentReferenceId = assignment.documentReferenceId,
                assignmentId = assignment.id,
                assignmentType = assignment.assignmentType,
                viewType = viewType
            ).updateItem(
                context = context,
                assignment = assignment,
                assignmentCodes = assignmentCodes,
                space = space,
                users = users,
                languageId = languageId,
                unknownText = unknownText,
                sortOrder = sortOrder
            )
    }
}
