package com.miberen.mapapp

import android.location.Location
import geo.FolderItem

/**
 * Use a FolderItem as a base to hold a localized position and a timestamp.
 */
class TimedTrackPoint(id: Long, name: String, val time: Long, var label: String? = null, selectable: Boolean = false) :
    FolderItem(id, name, selectable) {

    var location: Location? = null

    /** Pinned points stay on the map (see [NavigationState.updateShapePin]). */
    var isPinned: Boolean = false
}
