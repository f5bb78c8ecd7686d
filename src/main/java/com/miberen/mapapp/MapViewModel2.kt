/*
 * Holds map-screen references in a view model so that they outlive configuration changes, and
 * releases the controller when the model is cleared.
 */
package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.overlay.MapStateHolder
import navigation.NavigableRouteOverlay
import app.waypoints.TrackedDevicesOverlay

class MapViewModel2(app: Application) : AndroidViewModel(app) {

    var mapState: MapStateHolder? = null

    var layerRegistry: NavigableRouteOverlay? = null

    var mapController: TrackedDevicesOverlay? = null

    init {
        // release the controller when the view model is cleared
        addCloseable {
            // If mapController was never set, the safe call skips release; the other two
            // references are not released here.
            mapController?.release()
        }
    }

    companion object

}
