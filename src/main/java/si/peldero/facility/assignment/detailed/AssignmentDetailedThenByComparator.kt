/*
 * Extends a previous comparator with a tie-breaker: only when previous returns 0 are the two items
 * ordered ascending by a per-type key, which is sortOrderTitle for consumption items, assignmentId
 * for sub-assignment items and created for comment items; a nonzero previous result is returned
 * unchanged.
 */
package si.peldero.facility.assignment.detailed

import kotlin.comparisons.compareValues

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedSubAssignmentItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Comparator<in T> lets a comparator over a supertype of T, such as one on AbstractSortableItem,
 * serve as previous.
 */
class AssignmentDetailedThenByComparator<T>(private val previous: Comparator<in T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return previous
            .compare(a, b)
            .let { result ->
                if (result == 0) {
                    compareValues(
                        (a as AbstractSortableItem<*>).let {
                            when (it) {
                                is AssignmentDetailedConsumptionItem -> it.sortOrderTitle
                                is AssignmentDetailedSubAssignmentItem -> it.assignmentId
                                is AssignmentDetailedCommentItem -> it.created
                                else -> null
                            }
                        },
                        (b as AbstractSortableItem<*>).let {
                            when (it) {
                                is AssignmentDetailedConsumptionItem -> it.sortOrderTitle
                                is AssignmentDetailedSubAssignmentItem -> it.assignmentId
                                is AssignmentDetailedCommentItem -> it.created
                                else -> null
                            }
                        }
                    )
                } else result
            }
    }

}
