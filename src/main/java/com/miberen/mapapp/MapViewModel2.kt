package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.overlay.MapStateHolder
import navigation.NavigableRouteOverlay as LayerRegistry
import app.waypoints.TrackedDevicesOverlay as MapController

class MapViewModel2(app: Application) : AndroidViewModel(app) {

    var mapState: MapStateHolder? = null

    var layerRegistry: LayerRegistry? = null

    var mapController: MapController? = null

    init {
        // release the controller when the view model is cleared
        addCloseable {
            mapController?.release()
        }
    }

    companion object

}
