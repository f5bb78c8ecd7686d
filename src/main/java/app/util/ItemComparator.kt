package app.util

import geo.FolderItem
import java.util.Comparator

/**
 * Let 'selectable' items appear before 'non-selectable' items.
 *
 */
internal class ItemComparator : Comparator<FolderItem> {
    override fun compare(item0: FolderItem, item1: FolderItem): Int {
        return (if (item1.selectable) 1 else 0) - (if (item0.selectable) 1 else 0)
    }
}
