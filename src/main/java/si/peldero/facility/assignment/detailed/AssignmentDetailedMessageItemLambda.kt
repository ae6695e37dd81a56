@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package si.peldero.facility.assignment.detailed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedMessageItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Two-argument suspend lambda. It takes the current slot item (or null) and a continuation, and
 * returns it refreshed or a new message item.
 */
@Suppress("UNCHECKED_CAST")
internal class AssignmentDetailedMessageItemLambda(
    completion: Continuation<*>?,
    private val itemContext: AssignmentUpdateItemContext,
    private val dataList: List<*>
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<Any?, Any?, Any?> {

    /**
     * Set only by create. Null means a new item is built.
     */
    private var item: AbstractSortableItem? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()

        // Refresh the existing message item, otherwise build a new one.
        return item.let {
            // A null item or one of another type gives null here, which leads to newItem below.
            val currentItem = it as? AssignmentDetailedMessageItem

            // If updateItem returns null, the elvis also falls through to newItem. The language id
            // and unknown text are read from the adapter on each call.
            currentItem?.updateItem(
                itemContext.get().context,
                itemContext.get().assignment,
                itemContext.get().assignmentCodes,
                itemContext.get().adapter.languageId,
                itemContext.get().adapter.unknownText
            )
        } ?: AssignmentDetailedMessageItem.newItem(
            itemContext.get().context,
            itemContext.get().assignment,
            itemContext.get().assignmentCodes,
            itemContext.get().adapter.languageId,
            itemContext.get().adapter.unknownText,
            5,
            2
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = AssignmentDetailedMessageItemLambda(completion, itemContext, dataList)
        // Throws ClassCastException unless value is null or an AbstractSortableItem.
        lambda.item = value as AbstractSortableItem?
        return lambda as Continuation<kotlin.Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Completes synchronously and returns the item, since nothing here suspends.
        return (create(p1, p2 as Continuation<*>) as AssignmentDetailedMessageItemLambda).invokeSuspend(Result.success(Unit))
    }
}
