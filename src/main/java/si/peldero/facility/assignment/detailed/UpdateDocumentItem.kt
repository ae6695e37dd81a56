package si.peldero.facility.assignment.detailed

import android.content.Context
import si.peldero.common.models.UserFile
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedAttachmentItem
import si.peldero.facility.common.list.AbstractSortableItem

internal class UpdateDocumentItem(
    private val context: Context,
    private val userFile: UserFile,
) : suspend (dataItem: AbstractSortableItem<*>) -> AbstractSortableItem<*>? {
    override suspend fun invoke(dataItem: AbstractSortableItem<*>): AbstractSortableItem<*>? {
        // Any item that is not a Document gives null; a Document is rebuilt from the new user
        // file.
        return (dataItem as? AssignmentDetailedAttachmentItem.Document)?.update(context, userFile)
    }
}
