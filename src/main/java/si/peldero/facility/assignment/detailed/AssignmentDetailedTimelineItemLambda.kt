@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package si.peldero.facility.assignment.detailed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import si.peldero.common.models.common.TimelineItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Two-argument suspend lambda bound to one timeline entry. It takes the current slot item (or
 * null) and a continuation, and returns it refreshed or a new timeline item.
 */
@Suppress("UNCHECKED_CAST")
internal class AssignmentDetailedTimelineItemLambda(
    private val timelineItem: TimelineItem,
    completion: Continuation<*>?,
    private val itemContext: AssignmentUpdateItemContext,
    private val dataList: List<*>
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<Any?, Any?, Any?> {

    /**
     * Set only by create. Null forces a new item.
     */
    private var item: AbstractSortableItem? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()

        // Refresh the existing timeline item, otherwise build a new one.
        return item.let { sortableItem ->
            val commentItem = sortableItem as? AssignmentDetailedTimelineItem

            // Reached only when the slot already holds a timeline item. A null or a different type
            // builds a new one.
            commentItem?.updateItem(
                itemContext.get().context,
                timelineItem,
                itemContext.get().adapter.languageId,
            )
        } ?: AssignmentDetailedTimelineItem.newItem(
            itemContext.get().context,
            timelineItem,
            itemContext.get().adapter.languageId,
            15,
            19
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The captured entry is passed on, so every fresh instance works on the same timeline
        // entry.
        val lambda = AssignmentDetailedTimelineItemLambda(timelineItem, completion, itemContext, dataList)
        lambda.item = value as AbstractSortableItem?
        return lambda as Continuation<kotlin.Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Completes synchronously and returns the item, since nothing here suspends.
        return (create(p1, p2 as Continuation<*>) as AssignmentDetailedTimelineItemLambda).invokeSuspend(Result.success(Unit))
    }
}
