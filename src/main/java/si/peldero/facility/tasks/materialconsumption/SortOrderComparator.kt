/*
 * Orders AddonDataItem instances ascending by sortOrder, for use wherever a Comparator of them is
 * accepted.
 */
package si.peldero.facility.tasks.materialconsumption

import si.peldero.facility.consumption.addedit.AddonDataItem

private class SortOrderComparator : Comparator<AddonDataItem> {

    override fun compare(first: AddonDataItem, second: AddonDataItem): Int {
        // compareValues puts a null sortOrder before any non-null one.
        return compareValues(first.sortOrder, second.sortOrder)
    }
}
