@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package si.peldero.facility.assignment.detailed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import si.peldero.common.models.AssignmentComment
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedCommentItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Two-argument suspend lambda bound to one comment. It takes the current slot item (or null) and a
 * continuation, and returns it refreshed or a new comment item.
 */
@Suppress("UNCHECKED_CAST")
internal class AssignmentDetailedCommentItemLambda(
    private val commentItem: AssignmentComment,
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

        // Refresh the existing comment item, otherwise build a new one.
        return item.let { sortableItem ->
            val currentItem = sortableItem as? AssignmentDetailedCommentItem

            // Reached only when the slot already holds a comment item. Users, language id and
            // locale are re-read from the context on each call.
            currentItem?.updateItem(
                itemContext.get().context,
                commentItem,
                itemContext.get().users,
                itemContext.get().adapter.languageId,
                itemContext.get().adapter.locale,
            )
        } ?: AssignmentDetailedCommentItem.newItem(
            itemContext.get().context,
            commentItem,
            itemContext.get().users,
            itemContext.get().adapter.languageId,
            itemContext.get().adapter.locale,
            17,
            23
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The captured comment is passed on, so each fresh instance refers to the same comment.
        val lambda = AssignmentDetailedCommentItemLambda(commentItem, completion, itemContext, dataList)
        lambda.item = value as AbstractSortableItem?
        return lambda as Continuation<kotlin.Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Completes synchronously and returns the item, since nothing here suspends.
        return (create(p1, p2 as Continuation<*>) as AssignmentDetailedCommentItemLambda).invokeSuspend(Result.success(Unit))
    }
}
