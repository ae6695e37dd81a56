/*
 * Reports the item count to the init listener on the main context, then to onComplete.
 */
package si.peldero.facility.common.list

import si.peldero.common.utils.withMainContext

internal suspend fun FlexListAdapter<*, *>.runInitItemsOnComplete(onComplete: (suspend (Int) -> Unit)?) {
    onInitDataListener?.let {
        withMainContext{
            it(itemCount)
        }
    }
    onComplete?.invoke(itemCount)
}
