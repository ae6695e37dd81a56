package si.peldero.facility.assignment.detailed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCode
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.Space
import si.peldero.common.models.User
import si.peldero.common.models.common.DataChanges
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedAttachmentItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedSubAssignmentItem
import si.peldero.facility.common.list.impl.ListHeaderItem

/**
 * Rebuilds only the sections whose change flags are set in changes; all other rows stay as they
 * are.
 */
internal suspend fun AssignmentDetailedAdapter.updateAssignment(
    changes: DataChanges,
    context: Context,
    assignment: Assignment,
    space: Space,
    consumption: AssignmentConsumption,
    users: List<User>,
    assignmentCodes: List<AssignmentCode>,
    subAssignments: List<Assignment>,
    spaceMap: Map<String, Space>,
) {
    // Every builder below reads from the same items list supplied by getDataList.
    getDataList(dispatcher = dispatcher) { items ->

        if (changes.hasChange(Assignment.CHANGE_PRIORITY) ||
            changes.hasChange(Assignment.CHANGE_FACILITY) ||
            changes.hasChange(Assignment.CHANGE_CUSTOM_SPACE) ||
            changes.hasChange(Assignment.CHANGE_DUE_DATE) ||
            changes.hasChange(Assignment.CHANGE_FUTURE_DATE) ||
            changes.hasChange(Assignment.CHANGE_REPEATING) ||
            changes.hasChange(Assignment.CHANGE_ON_HOLD_DATE) ||
            changes.hasChange(Assignment.CHANGE_ON_HOLD_MESSAGE) ||
            changes.hasChange(Assignment.CHANGE_CREATED_BY) ||
            changes.hasChange(Assignment.CHANGE_CREATED_DATE) ||
            changes.hasChange(Assignment.CHANGE_COMPLETED_BY) ||
            changes.hasChange(Assignment.CHANGE_COMPLETED_DATE) ||
            changes.hasChange(Assignment.CHANGE_ASSIGNED_BY) ||
            changes.hasChange(Assignment.CHANGE_ASSIGNED_DATE) ||
            changes.hasChange(Assignment.CHANGE_ARCHIVED_BY) ||
            changes.hasChange(Assignment.CHANGE_ARCHIVED_DATE) ||
            changes.hasChange(Assignment.CHANGE_ASSIGNEES) ||
            changes.hasChange(Assignment.CHANGE_USER_FILES) ||
            changes.hasChange(Assignment.CHANGE_TAGS)
        ) {
            // ASSIGNEES, TAGS and ON_HOLD_DATE also appear in the conditions below, so one such
            // change refreshes several sections.
            setItem(
                groupOneFilter,
                false,
                item = detailsItem(items)
            )
        }

        if (changes.hasChange(Assignment.CHANGE_STATE) ||
            changes.hasChange(Assignment.CHANGE_STATE_BY) ||
            changes.hasChange(Assignment.CHANGE_ASSIGNEES) ||
            changes.hasChange(Assignment.CHANGE_TAGS) ||
            changes.hasChange(Assignment.CHANGE_ON_HOLD_DATE)
        ) {
            setItem(stateFilter, false, item = stateItem(items))
        }

        if (changes.hasChange(Assignment.CHANGE_MESSAGE) ||
            changes.hasChange(Assignment.CHANGE_CODE) ||
            changes.hasChange(Assignment.CHANGE_ADDITIONAL_DATA)
        ) {
            setItem(
                messageFilter,
                false,
                item = messageItem(items)
            )
        }

        if (changes.hasChange(Assignment.CHANGE_ON_HOLD_DATE) ||
            changes.hasChange(Assignment.CHANGE_ON_HOLD_MESSAGE)
        ) {
            setItem(
                onHoldFilter,
                false,
                item = onHoldItem(items)
            )
        }

        if (changes.hasChange(Assignment.CHANGE_SUB_ASSIGNMENTS)) {
            // The old range is the header with headerId 1 plus every sub-assignment row, so the
            // header is replaced together with the rows.
            updateDataItems(
                items.filter { item ->
                    (item is ListHeaderItem && item.headerId == 1) ||
                            item is AssignmentDetailedSubAssignmentItem
                },
                getSubAssignmentItems(context, subAssignments, assignmentCodes, spaceMap, users)
            )
        }

        if (changes.hasChange(Assignment.CHANGE_USER_FILES)) {
            // Attachment and document placeholders share the Dummy type and are told apart only by
            // viewType (12 here, 14 below).
            updateDataItems(
                items.filter { item ->
                    item is AssignmentDetailedAttachmentItem.Local ||
                            item is AssignmentDetailedAttachmentItem.Remote ||
                            (item is AssignmentDetailedAttachmentItem.Dummy && item.viewType == 12)
                },
                getAttachmentItems(assignment)
            )

            // Documents are refreshed together with the user files
            updateDataItems(
                items.filter { item ->
                    item is AssignmentDetailedAttachmentItem.Document ||
                            (item is AssignmentDetailedAttachmentItem.Dummy && item.viewType == 14)
                },
                getDocumentItems(context, assignment)
            )
        }

        if (changes.hasChange(Assignment.CHANGE_TIMELINE)) {
            // Loops over the current timeline entries only, so rows for entries no longer in
            // assignment.timeline are left in place.
            assignment.timeline.forEach { timeline ->
                setItem(
                    timelineItemFilter(timeline),
                    false,
                    item = timelineItem(timeline, items)
                )
            }
        }

        if (changes.hasChange(Assignment.CHANGE_COMMENTS)) {
            // As with the timeline, only comments still in assignment.comments are set.
            assignment.comments.forEach { comment ->
                setItem(
                    commentItemFilter(comment),
                    false,
                    item = commentItem(comment, items)
                )
            }
        }

        // The footer is rebuilt on every call, whatever the change flags are.
        setItem(finalFilter, false, item = footerItem(items))

        // Sends one notification on the main thread after all sections are updated.
        notifyDataChanged(Dispatchers.Main)
    }
}
