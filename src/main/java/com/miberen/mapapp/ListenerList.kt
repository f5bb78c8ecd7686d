package com.miberen.mapapp

class ListenerList {
    val listeners = ArrayList<MapListener>()

    fun dispatchTime(time: Long) {
        listeners.forEach {
            it.onTime(time)
        }
    }

    fun dispatchMapView(mapView: ScreenTileMapSurfaceView) {
        listeners.forEach {
            it.onMapView(mapView)
        }
    }
}
