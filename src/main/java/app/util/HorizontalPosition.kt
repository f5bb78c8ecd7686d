package app.util

import geo.FolderItem

/**
 * Chain of folder item comparators: the first comparator that tells two items apart decides.
 */
open class HorizontalPosition : Comparator<FolderItem> {

    private val comparators = ArrayList<Comparator<FolderItem>>()

    fun add(comparator: Comparator<FolderItem>) {
        comparators.add(comparator)
    }

    override fun compare(o1: FolderItem, o2: FolderItem): Int {
        for (c in comparators) {
            val r = c.compare(o1, o2)
            if (r != 0) return r
        }
        return 0
    }
}
