/*
 * Orders AddonDataItem instances ascending by titleText, through the natural ordering of that
 * value.
 */
package si.peldero.facility.tasks.materialconsumption

import si.peldero.facility.consumption.addedit.AddonDataItem

private class TitleTextComparator : Comparator<AddonDataItem> {

    override fun compare(first: AddonDataItem, second: AddonDataItem): Int {
        // compareValues puts a null titleText before any non-null one.
        return compareValues(first.titleText, second.titleText)
    }
}
