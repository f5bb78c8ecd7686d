/*
 * Orders FolderItems by a Float property stored under the key given to the constructor, for use in
 * sorting.
 */
package app.util

import geo.FolderItem

/**
 * Folder item comparator based on one of the folder item's float field.
 *
 * @param distDataKey The key to compare on.
 */
class FloatFieldComparator(private val distDataKey: String) : Comparator<FolderItem> {

    private fun compareFloatField(item0: FolderItem, item1: FolderItem): Int {
        val v0 = item0.getProperty(distDataKey)
        val v1 = item1.getProperty(distDataKey)
        // A missing value on either side counts as equal, and a present value that is not a Float
        // throws ClassCastException. Present values are compared by sign, so 5.8 against 2.3
        // gives a positive result.
        return if (v0 == null || v1 == null) {
            0
        } else {
            (v0 as Float).compareTo(v1 as Float)
        }
    }

    override fun compare(item0: FolderItem, item1: FolderItem): Int {
        return compareFloatField(item0, item1)
    }
}
