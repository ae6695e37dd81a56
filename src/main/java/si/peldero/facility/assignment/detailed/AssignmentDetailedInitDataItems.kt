package si.peldero.facility.assignment.detailed

import android.content.Context

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCode
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.User
import si.peldero.common.models.common.AddonType
import si.peldero.facility.R
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentAddNewItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionEditItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedHeaderItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedMessageItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedOnHoldItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedReservationsItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedStateItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineShowMoreItem
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.common.list.impl.ListFooterItem
import si.peldero.facility.common.list.impl.ListHeaderItem

/**
 * Builds every section in display order. Each header is followed by its items and then a footer.
 * languageId, locale, sharedPreferences, unknownText and unknownGuest are not parameters and come
 * from the surrounding scope.
 */
internal fun AssignmentDetailedAdapter.initDataItems(
    context: Context,
    assignment: Assignment,
    space: Space?,
    consumptionModel: AssignmentConsumption.Model?,
    users: List<User>,
    assignmentCodes: List<AssignmentCode>,
    reservationMap: Map<Long, Reservation>,
    subAssignments: List<Assignment>,
    spaceMap: Map<Long, Space>
): List<AbstractSortableItem<*>> {
    return ArrayList<AbstractSortableItem<*>>().also { result ->
        var consumption: AssignmentConsumption? = null
        // Without a model the header item receives a null consumption.
        if (consumptionModel != null) {
            consumption = consumptionModel.consumption
        }
        result
            .add(
                AssignmentDetailedHeaderItem
                    .newItem(
                        context,
                        assignment, space, consumption, users, sharedPreferences,
                        languageId, 3, 0
                    )
            )

        result
            .add(
                AssignmentDetailedStateItem
                    .newItem(context, assignment, space, 4, 1)
            )

        result
            .add(
                AssignmentDetailedMessageItem
                    .newItem(context, assignment, assignmentCodes, languageId, unknownText, 5, 2)
            )

        // Added unconditionally; AssignmentDetailedFilterPredicate rejects it while onHoldDateText
        // is null.
        result
            .add(
                AssignmentDetailedOnHoldItem
                    .newItem(context, assignment, 6, 3)
            )

        // Only the map values are passed, so reservation order follows the map's iteration order.
        // The filter predicate drops this item when guestText is null.
        result
            .add(
                AssignmentDetailedReservationsItem
                    .newItem(context, reservationMap.values.toList(), unknownGuest, 7, 4)
            )

        result
            .apply {
                addAll(getSubAssignmentItems(context, subAssignments, assignmentCodes, spaceMap, users))
            }

        result
            .add(
                ListFooterItem
                    .newItem(1, 1, 11)
            )

        // Falls back to MAINTENANCE_PARTS when the model, its consumption or the addon type is
        // missing, so the consumption header always has a title and icon.
        val addonType = consumptionModel?.consumption?.addonType ?: AddonType.MAINTENANCE_PARTS
        // Header sortOrder values rise in append order (5, 12, 15, 18, 22).
        // AssignmentDetailedSortOrderComparator orders by sortOrder, so a new section needs a
        // value that keeps this sequence.
        result
            .add(
                ListHeaderItem
                    .newItem(
                        context,
                        addonType.titleResId, addonType.iconResId, optionalButton = true,
                        priority = 0, count = 0, sortOrder = 5
                    )
            )

        result
            .apply {
                addAll(getConsumptionsItems(context, consumptionModel))
            }

        // Always added; the filter predicate keeps it only when editConsumptionEnabled is true.
        result
            .add(
                AssignmentDetailedConsumptionEditItem
                    .newItem(context, assignment, consumptionModel, 10, 8)
            )

        result
            .add(
                ListHeaderItem
                    .newItem(context, R.string.media, priority = 2, count = 0, sortOrder = 12)
            )

        result
            .apply {
                addAll(getAttachmentItems(assignment))
            }

        result
            .add(
                ListFooterItem
                    .newItem(2, 1, 14)
            )

        result
            .add(
                ListHeaderItem
                    .newItem(context, R.string.generic_attachments, priority = 3, count = 0, sortOrder = 15)
            )

        result
            .apply {
                addAll(getDocumentItems(context, assignment))
            }

        result.add(
            ListFooterItem
                .newItem(3, 1, 17)
        )

        result
            .add(
                ListHeaderItem
                    .newItem(context, R.string.timeline, priority = 4, count = 0, sortOrder = 18)
            )

        // One item per timeline entry. An empty timeline leaves only the header, the show-more
        // item and the footer.
        assignment
            .timeline
            .forEach { timeline ->
                result.add(AssignmentDetailedTimelineItem.newItem(context, timeline, languageId, 15, 19))
            }

        result
            .add(AssignmentDetailedTimelineShowMoreItem.newItem(context, false, 16, 20))

        result
            .add(
                ListFooterItem
                    .newItem(4, 1, 21)
            )

        result
            .add(
                ListHeaderItem
                    .newItem(context, R.string.comments, priority = 5, count = 0, sortOrder = 22)
            )
        // One item per comment. The add-new item always follows, so this section always has at
        // least one row between header and footer.
        assignment
            .comments
            .forEach { comment ->
                result.add(
                    AssignmentDetailedCommentItem
                        .newItem(context, comment, users, languageId, locale, 17, 23)
                )
            }

        result
            .add(AssignmentDetailedCommentAddNewItem.newItem(context, assignment, 18, 24))

        result
            .add(
                ListFooterItem
                    .newItem(5, 1, 25)
            )
    }
}
