package si.peldero.facility.assignment.detailed

import si.peldero.common.models.AssignmentComment
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentItem
import si.peldero.facility.common.list.AbstractSortableItem

internal class CommentItemFilter(private val commentItem: AssignmentComment) :
    (AbstractSortableItem<Int>) -> Boolean {

    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {

        // Only comment items can match, and they match on fireId alone; other fields are ignored.
        return dataItem is AssignmentDetailedCommentItem && dataItem.fireId == commentItem.fireId
    }
}
