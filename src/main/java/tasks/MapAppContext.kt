/*
 * Starts the map viewer class named in the map settings with a view intent that asks it to show
 * one waypoint.
 */
package tasks

import android.app.Activity
import android.content.Intent
import com.miberen.mapapp.MapSettings

/**
 * Shows one waypoint (by id) in the app's map viewer.
 */
class MapAppContext(private val activity: Activity) {

    fun execute(waypointId: Long) {
        val viewer = MapSettings.getSpecifics(activity.applicationContext).getMapActivityClass()
        val intent = Intent(activity, viewer)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
        // The id goes as a one-element long array.
        intent.putExtra("wps_ids", longArrayOf(waypointId))
        activity.startActivity(intent)
    }
}
