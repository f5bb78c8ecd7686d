package com.miberen.mapapp

import geo.BoundingBox

/**
 * Zoom out one zoom-level from bbox zoom-level and center on bbox center.
 */
class ZoomOutAndCenterCallback(private val bbox: BoundingBox) : TileMapPreviewFragment.MapAction {

    override fun applyTo(mapView: ScreenTileMapView2) {
        mapView.setZoomLevel(mapView.getZoomForBounds(bbox) - 1)
        mapView.setMapCenter(bbox.getCenter())
        mapView.invalidate()
    }
}
