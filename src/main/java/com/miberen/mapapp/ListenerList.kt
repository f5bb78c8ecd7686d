/*
 * Holds TileAnimation objects and forwards a time value or a map view to each one in list order.
 */
package com.miberen.mapapp

class ListenerList {
    val listeners = ArrayList<TileAnimation>()

    /** The animations to play (same list as [listeners]). */
    val animations: ArrayList<TileAnimation>
        get() = listeners

    fun dispatchTime(time: Long) {
        listeners.forEach {
            it.update(time)
        }
    }

    fun dispatchMapView(mapView: ScreenTileMapSurfaceView) {
        listeners.forEach {
            it.setView(mapView)
        }
    }
}
