/*
 * Mutable per-category counters for work allocation, each defaulting to zero.
 */
package si.peldero.facility.workallocation.items

class WorkAllocationCountHolder(
    var roomsWithGuest: Int = 0,
    var roomsWithCheckout: Int = 0,
    var totalCount: Int = 0,
    var creditsCount: Int = 0,
    var roomsWithForCheck: Int = 0)
