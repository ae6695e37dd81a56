package si.peldero.facility.spaces

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import si.peldero.common.models.Space

@Suppress("EXPERIMENTAL_API_USAGE")
internal suspend fun AbstractSpacesPresenter.getSpace(
    spaceId: Long,
    onCompleteDispatcher: CoroutineDispatcher,
    onComplete: suspend (Space) -> Unit
) {
    // An unknown spaceId returns silently, so onComplete is never invoked and the caller gets no
    // callback.
    val space = spaceMap[spaceId] ?: return
    withContext(onCompleteDispatcher) {
        onComplete.invoke(space)
    }

}
