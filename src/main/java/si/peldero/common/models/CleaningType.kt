/*
 * Kinds of cleaning, each paired with an integer code from 1 to 4.
 */
package si.peldero.common.models

enum class CleaningType(
    val type: Int
) {
    CLEANUP(1),
    INSPECTION(2),
    TURN_DOWN(3),
    ROOM_CHECK(4)
}
