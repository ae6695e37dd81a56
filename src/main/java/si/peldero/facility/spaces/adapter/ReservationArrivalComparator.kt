/*
 * Singleton comparator that orders reservations by the natural order of their arrival values.
 */
package si.peldero.facility.spaces.adapter

import java.util.Comparator

import si.peldero.common.models.Reservation

/**
 * Orders reservations by arrival.
 */
internal object ReservationArrivalComparator : Comparator<Reservation> {
    override fun compare(o1: Reservation, o2: Reservation): Int =
        o1.arrival.compareTo(o2.arrival)
}
