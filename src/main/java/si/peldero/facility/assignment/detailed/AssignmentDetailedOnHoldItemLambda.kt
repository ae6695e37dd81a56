@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package si.peldero.facility.assignment.detailed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedOnHoldItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Two-argument suspend lambda. It takes the current slot item (or null) and a continuation, and
 * returns it refreshed or a new on-hold item.
 */
@Suppress("UNCHECKED_CAST")
internal class AssignmentDetailedOnHoldItemLambda(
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

        // Refresh the existing on-hold item, otherwise build a new one.
        return item.let {
            // A null item or one of another type falls through to newItem.
            val currentItem = it as? AssignmentDetailedOnHoldItem

            currentItem?.updateItem(
                itemContext.get().context,
                itemContext.get().assignment,
            )
        } ?: AssignmentDetailedOnHoldItem.newItem(
            itemContext.get().context,
            itemContext.get().assignment,
            6,
            3
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = AssignmentDetailedOnHoldItemLambda(completion, itemContext, dataList)
        // Throws ClassCastException unless value is null or an AbstractSortableItem.
        lambda.item = value as AbstractSortableItem?
        return lambda as Continuation<kotlin.Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Completes synchronously and returns the item directly, with no suspension.
        return (create(p1, p2 as Continuation<*>) as AssignmentDetailedOnHoldItemLambda).invokeSuspend(Result.success(Unit))
    }
}
