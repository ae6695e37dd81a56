/*
 * Orders values by casting both to String and comparing naturally.
 */
package si.peldero.facility.spaces.details

internal class SpaceStringComparator3<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
            compareValues(o1 as String, o2 as String)
}
