/*
 * Extends a previous comparator with a descending tie-breaker: when previous returns 0, quantity
 * orders consumption items, created orders sub-assignment items and getCreated() orders timeline
 * items, largest first; a nonzero previous result is returned unchanged.
 */
package si.peldero.facility.assignment.detailed

import kotlin.comparisons.compareValues

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedSubAssignmentItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineItem
import si.peldero.facility.common.list.AbstractSortableItem

class AssignmentDetailedThenByDescendingComparator<T>(private val previous: Comparator<in T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return previous
            .compare(a, b)
            .let { result ->
                if (result == 0) {
                    // Descending: the second item's key is compared against the first's
                    compareValues(
                        (b as AbstractSortableItem<*>).let {
                            when (it) {
                                is AssignmentDetailedConsumptionItem -> it.quantity
                                is AssignmentDetailedSubAssignmentItem -> it.created
                                is AssignmentDetailedTimelineItem -> it.getCreated()
                                else -> null
                            }
                        },
                        (a as AbstractSortableItem<*>).let {
                            // An item type with no key here yields null, and because the keys are
                            // swapped, a null key sorts after non-null keys among tied items.
                            when (it) {
                                is AssignmentDetailedConsumptionItem -> it.quantity
                                is AssignmentDetailedSubAssignmentItem -> it.created
                                is AssignmentDetailedTimelineItem -> it.getCreated()
                                else -> null
                            }
                        }
                    )
                } else result
            }
    }

}
