package si.peldero.facility.spaces

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Suppress("EXPERIMENTAL_API_USAGE")
internal suspend fun AbstractSpacesPresenter.getReservationList(
    predicate: ((Reservation) -> Boolean)?,
    onCompleteDispatcher: CoroutineDispatcher,
    onComplete: suspend (List<Reservation>) -> Unit
) {
    // The list is built before switching dispatchers, so onComplete gets a snapshot detached from
    // reservationMap.
    val result = if (predicate != null) {
        reservationMap.values.filter(predicate)
    } else {
        reservationMap.values.toList()
    }

    withContext(onCompleteDispatcher) {
        onComplete.invoke(result)
    }
}
