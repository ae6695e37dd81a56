/*
 * Filters the presenter's user map with an optional predicate and passes the result to a callback
 * on the given dispatcher.
 */
package si.peldero.facility.spaces

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import si.peldero.common.models.FlexUser

suspend fun AbstractSpacesPresenter<*>.filterUserMap(
    predicate: (FlexUser.() -> Boolean)?,
    onCompleteDispatcher: CoroutineDispatcher,
    onComplete: suspend (Map<Long, FlexUser>) -> Unit
) {
    val filteredMap = if (predicate != null) {
        userMap.filterValues { predicate(it) }
    } else {
        // With no predicate, a separate copy is passed rather than the live map.
        userMap.toMap()
    }
    withContext(onCompleteDispatcher) { onComplete(filteredMap) }
}
