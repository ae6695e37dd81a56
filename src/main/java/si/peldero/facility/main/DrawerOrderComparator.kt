/*
 * Orders MenuData entries by their order value, ascending; each argument is cast to MenuData, so
 * any other type throws.
 */
package si.peldero.facility.main

import si.peldero.common.models.MenuData

class DrawerOrderComparator<T> : Comparator<T> {
	override fun compare(first: T, second: T): Int {
		return compareValues((first as MenuData).order, (second as MenuData).order)
	}
}
