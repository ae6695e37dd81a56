package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedAttachmentItem

internal object AssignmentDetailedAttachmentItemsLayout
    : (List<AssignmentDetailedAttachmentItem>) -> List<AssignmentDetailedAttachmentItem> {

    // Sets row flags directly on the passed items, not on copies. Index 0 is first in row and
    // index 2 is last; items from index 3 onward get neither flag.
    override fun invoke(dis: List<AssignmentDetailedAttachmentItem>): List<AssignmentDetailedAttachmentItem> {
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
                                        .new(false, size == 2, 12, 13)
                                )
                        }
                    }
                }
        }
    }

}
