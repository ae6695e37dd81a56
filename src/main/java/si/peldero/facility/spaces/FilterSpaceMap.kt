/*
 * Filters the presenter's space map with an optional predicate and passes the result to a callback
 * on the given dispatcher.
 */
package si.peldero.facility.spaces

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import si.peldero.common.models.Space

suspend fun AbstractSpacesPresenter<*>.filterSpaceMap(
    predicate: (Space.() -> Boolean)?,
    onCompleteDispatcher: CoroutineDispatcher,
    onComplete: suspend (Map<Long, Space>) -> Unit
) {
    val filteredMap = if (predicate != null) {
        spaceMap.filterValues { predicate(it) }
    } else {
        // With no predicate, a separate copy is passed rather than the live map.
        spaceMap.toMap()
    }
    withContext(onCompleteDispatcher) { onComplete(filteredMap) }
}
