package si.peldero.facility.assignment.detailed

import si.peldero.common.models.UserFile
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedAttachmentItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * A matcher that matches documents with the same file name.
 */
internal class UpdateDocumentMatch(private val userFile: UserFile) : (AbstractSortableItem<Int>) -> Boolean {
    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {
        // Only Document items can match, and two documents with the same file name count as the
        // same, whatever else differs.
        return dataItem is AssignmentDetailedAttachmentItem.Document && dataItem.userFile.fileName == userFile.fileName
    }
}
