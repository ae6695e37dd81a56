/*
 * Matches any reservation whose id equals the captured reservation's id, regardless of its other
 * fields.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Reservation

internal class ReservationIdPredicate(private val reservation: Reservation) : (Reservation) -> Boolean {

    override fun invoke(it: Reservation): Boolean {
        return it.id == reservation.id
    }
}
