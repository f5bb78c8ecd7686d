package app.util

import geo.FolderItem

/**
 * Compares the ids of two [FolderItem]s, descending.
 */
class DescendingIdComparator : Comparator<FolderItem> {

    override fun compare(item0: FolderItem, item1: FolderItem) = (item1.id - item0.id).toInt()
}
