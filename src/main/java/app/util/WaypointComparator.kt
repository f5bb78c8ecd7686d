/*
 * Orders FolderItem values alphabetically by name, ignoring letter case.
 */
package app.util

import geo.FolderItem

internal class WaypointComparator : Comparator<FolderItem> {
    override fun compare(wp1: FolderItem, wp2: FolderItem): Int {
        return compareWaypoints(wp1, wp2)
    }

    fun compareWaypoints(wp1: FolderItem, wp2: FolderItem): Int {
        // Case is ignored, so "Camp" and "camp" compare equal and return 0.
        return wp1.name.compareTo(wp2.name, true)
    }
}
