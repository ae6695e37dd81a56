/*
 * Orders menu items by bottomNavigationSortOrder, ascending; T is unchecked, so each compared
 * value must be a MenuItem or the cast throws.
 */
package si.peldero.facility.main

import si.peldero.facility.drawer.MenuItem

class BottomNavigationSortOrderComparator<T> : Comparator<T> {
	override fun compare(first: T, second: T): Int {
		return compareValues((first as MenuItem).bottomNavigationSortOrder, (second as MenuItem).bottomNavigationSortOrder)
	}
}
