@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package si.peldero.facility.assignment.detailed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedStateItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Two-argument suspend lambda. It takes the item already shown for this slot (or null) and a
 * continuation, and returns that item refreshed or a new state item.
 */
@Suppress("UNCHECKED_CAST")
internal class AssignmentDetailedStateItemLambda(
    completion: Continuation<*>?,
    private val itemContext: AssignmentUpdateItemContext,
    private val dataList: List<*>
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<Any?, Any?, Any?> {

    /**
     * Set only by create. Null means there is nothing to refresh.
     */
    private var item: AbstractSortableItem? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()

        // Refresh the existing state item, otherwise build a new one.
        return item.let {
            // A null item or one of another type makes this null, so a new state item is built
            // instead.
            val currentItem = it as? AssignmentDetailedStateItem

            currentItem?.updateItem(
                itemContext.get().context,
                itemContext.get().assignment,
                itemContext.get().space,
            )
        } ?: AssignmentDetailedStateItem.newItem(
            itemContext.get().context,
            itemContext.get().assignment,
            itemContext.get().space,
            4,
            1
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = AssignmentDetailedStateItemLambda(completion, itemContext, dataList)
        // Throws ClassCastException unless value is null or an AbstractSortableItem.
        lambda.item = value as AbstractSortableItem?
        return lambda as Continuation<kotlin.Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Runs to completion at once because there is no suspension point, so the item itself is
        // returned.
        return (create(p1, p2 as Continuation<*>) as AssignmentDetailedStateItemLambda).invokeSuspend(Result.success(Unit))
    }
}
