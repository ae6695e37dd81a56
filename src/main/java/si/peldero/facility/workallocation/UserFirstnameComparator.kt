/*
 * Sorts user items by lowercase first name in descending order, because the arguments are compared
 * in swapped order. Example: "bob" sorts before "anna", and null names sort last. Any item that is
 * not a WorkAllocationUserItem throws ClassCastException.
 */
package si.peldero.facility.workallocation

import si.peldero.facility.workallocation.items.WorkAllocationUserItem

class UserFirstnameComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int =
        compareValues((p1 as WorkAllocationUserItem).user.firstname?.toLowerCase(), (p0 as WorkAllocationUserItem).user.firstname?.toLowerCase())
}
