/*
 * Seven constants with no fields; ordinals follow declaration order.
 */
package si.peldero.facility.util

enum class SpaceViewType {
    WORKDAY,
    TURN_DOWN,
    ASSIGNMENT_DETAILED,
    ALLOCATION_WORKDAY,
    ALLOCATION_TURN_DOWN,
    WORK_WASH,
    WASH
}
