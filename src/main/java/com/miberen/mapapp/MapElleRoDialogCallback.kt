package com.miberen.mapapp

import app.bulkdownload.LayerDatabase

/**
 * Host of one or more map views whose layers the layer dialogs change (by map view id).
 */
interface MapElleRoDialogCallback {

    fun getMapView(mapViewId: Int = 0): MapView

    fun getWaypointOverlayAt(mapViewId: Int): MapOverlayManager

    fun refreshMapView(mapViewId: Int)

    fun onLayersChanged(mapViewId: Int)

    fun setOverlayLayer(layerInfo: LayerDatabase.LayerRecord, mapViewId: Int): Boolean

    fun getMapLayerId(mapViewId: Int): Long

    fun setMapLayer(layerInfo: LayerDatabase.LayerRecord, mapViewId: Int): Boolean
}
