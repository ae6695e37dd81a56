package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedAttachmentItem

internal object AssignmentDetailedDocumentItemsLayout
    : (List<AssignmentDetailedAttachmentItem.Document>) -> List<AssignmentDetailedAttachmentItem> {

    // The result is typed as the base item so Document items and Dummy placeholders can share one
    // list. Row flags are written onto the passed documents themselves.
    override fun invoke(dis: List<AssignmentDetailedAttachmentItem.Document>): List<AssignmentDetailedAttachmentItem> {
        return ArrayList<AssignmentDetailedAttachmentItem>().let { result ->
            result
                .apply {
                    addAll(dis
                        .mapIndexed { index, item ->
                            item
                                .apply {
                                    firstInRow = index == 0
                                    lastInInRow = index == 2
                                }

                        })
                }
                .also {
                    // Fill the row of three with placeholders
                    if (it.size < 3) {
                        for (size in it.size until 3) {
                            it
                                .add(
                                    AssignmentDetailedAttachmentItem
                                        .Dummy
                                        .new(false, size == 2, 14, 16)
                                )
                        }
                    }
                }
        }
    }

}
