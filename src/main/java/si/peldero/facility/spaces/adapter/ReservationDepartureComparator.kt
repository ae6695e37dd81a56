package si.peldero.facility.spaces.adapter

import java.util.Comparator

import si.peldero.common.models.Reservation

/**
 * Orders reservations by departure; a missing departure comes after any set one.
 */
internal object ReservationDepartureComparator : Comparator<Reservation> {
    /**
     * Nulls go last in ascending order: [null, t2, t1] with t1 < t2 sorts to [t1, t2, null]; two
     * nulls are equal.
     */
    override fun compare(o1: Reservation, o2: Reservation): Int {
        val departure1 = o1.departure
        val departure2 = o2.departure
        return when {
            departure1 == null && departure2 == null -> 0
            departure1 == null -> +1
            departure2 == null -> -1
            else -> departure1.compareTo(departure2)
        }
    }
}
