/*
 * Orders FolderItems by a Double property stored under the key given to the constructor, for use
 * in sorting.
 */
package app.util

import geo.FolderItem

/**
 * Folder item comparator based on one of the folder item's double field.
 *
 * @param distDataKey The key to compare on.
 */
class DoubleFieldComparator(private val distDataKey: String) : Comparator<FolderItem> {
    private fun compareDoubleField(wp0: FolderItem, wp1: FolderItem): Int {
        val v0 = wp0.getProperty(distDataKey)
        val v1 = wp1.getProperty(distDataKey)
        // A missing value on either side compares as equal, and a non-Double value throws
        // ClassCastException. Present values are compared by sign, so 7.9 against 2.1 gives a
        // positive result.
        return if (v0 == null || v1 == null) {
            0
        } else {
            (v0 as Double).compareTo(v1 as Double)
        }
    }

    override fun compare(wp0: FolderItem, wp1: FolderItem): Int {
        return compareDoubleField(wp0, wp1)
    }

}
