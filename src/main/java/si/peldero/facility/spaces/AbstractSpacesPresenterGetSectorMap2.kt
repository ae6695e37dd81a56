package si.peldero.facility.spaces

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Suppress("EXPERIMENTAL_API_USAGE")
internal suspend fun AbstractSpacesPresenter.getSectorMap(
    predicate: ((Sector) -> Boolean)?,
    onCompleteDispatcher: CoroutineDispatcher,
    onComplete: suspend (Map<Long, Sector>) -> Unit
) {
    // A null predicate keeps every sector; both branches return a new map detached from sectorMap.
    val result = if (predicate != null) {
        sectorMap.filterValues(predicate)
    } else {
        sectorMap.toMap()
    }

    withContext(onCompleteDispatcher) {
        onComplete.invoke(result)
    }
}
