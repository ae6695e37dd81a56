/*
 * Combines spaces and reservations as an RxJava BiFunction, returning the spaces unchanged and
 * only those reservations for spaceId whose status equals the checked-in status id.
 */
package si.peldero.network

import io.reactivex.functions.BiFunction
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Space

internal class SpaceAndReservationsCombiner(private val spaceId: Long) :
    BiFunction<List<Space>, List<Reservation>, Pair<List<Space>, List<Reservation>>> {

    override fun apply(
        spaces: List<Space>,
        reservations: List<Reservation>
    ): Pair<List<Space>, List<Reservation>> {
        return spaces to reservations.filter {
            it.id_space == spaceId && it.status == ReservationStatus.CHECKED_IN.id
        }
    }
}
