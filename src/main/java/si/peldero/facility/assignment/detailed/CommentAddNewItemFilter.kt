package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentAddNewItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Matches any add-new-comment item by type; none of its fields are compared.
 */
internal object CommentAddNewItemFilter : (AbstractSortableItem<Int>) -> Boolean {

    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {

        return dataItem is AssignmentDetailedCommentAddNewItem
    }
}
