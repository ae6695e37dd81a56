/*
 * Status codes as plain Int constants 1 through 9; not an enum, so unchecked.
 */
package si.peldero.common.models

object CalculatedStatus {
    const val EMPTY = 1
    const val STAY_OVER = 2
    const val ARRIVAL = 3
    const val ARRIVED = 4
    const val DUE_OUT = 5
    const val DEPARTED = 6
    const val GENERAL_CLEANING = 7
    const val OUT_OF_ORDER = 8
    const val BLOCKED = 9
}
