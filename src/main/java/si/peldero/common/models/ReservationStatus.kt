/*
 * Lists reservation states, each tied to a fixed numeric id.
 */
package si.peldero.common.models

enum class ReservationStatus(val id:Int){
    CHECKED_IN(4),
    DUE_IN(6),
    DUE_OUT(7)
}
