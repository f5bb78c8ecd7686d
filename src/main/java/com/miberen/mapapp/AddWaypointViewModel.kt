package com.miberen.mapapp

import android.net.Uri
import androidx.lifecycle.ViewModel
import geo.Waypoint
import java.io.File

/**
 * Keeps the waypoint being added and its attached photo across configuration changes of
 * [AddWaypointFromMapActivity].
 */
class AddWaypointViewModel : ViewModel() {

    var waypoint: Waypoint? = null

    /** The imported copy of the attached photo. */
    var photoFile: File? = null

    /** The picked photo's uri. */
    var photoUri: Uri? = null

    var photoAttached: Boolean = false

    /** Forgets the waypoint and the photo. */
    fun clear() {
        waypoint = null
        photoFile = null
        photoUri = null
        photoAttached = false
    }
}
