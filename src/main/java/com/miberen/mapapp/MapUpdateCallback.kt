/*
 * A map action that can zoom to one level below the level that fits the bbox (for example 11 when
 * it fits at 12) and center on it, then shows the bbox through a single overlay kept in the
 * fragment's layerState.
 */
package com.miberen.mapapp

import app.overlay.BoundingBoxOverlay
import geo.BoundingBox

/**
 * Shows the bbox on the map, creating the bbox overlay on first use.
 */
class MapUpdateCallback(
    private val zoomOut: Boolean,
    private val bbox: BoundingBox,
    private val centerOnBbox: Boolean,
    private val fragment: TileMapPreviewFragment,
    private val useMask: Boolean,
    private val maskColor: Int
) : TileMapPreviewFragment.MapAction {

    override fun applyTo(mapView: ScreenTileMapView2) {
        if (zoomOut) {
            mapView.setZoomLevel(mapView.getZoomForBounds(bbox) - 1)
        }
        if (centerOnBbox) {
            mapView.setMapCenter(bbox.getCenter())
        }

        // The overlay is created only on the first call; later calls move the stored overlay to
        // the new bbox. With no context nothing is added and layerState stays null, so the next
        // call tries again.
        if (fragment.layerState == null) {
            fragment.context?.let { ctx ->
                val bboxOverlay = BoundingBoxOverlay(ctx, bbox)
                if (useMask) {
                    bboxOverlay.setMode(BoundingBoxOverlay.DrawMode.MASK)
                    bboxOverlay.setColor(maskColor)
                }
                mapView.addOverlay(bboxOverlay)
                fragment.layerState = bboxOverlay
            }
        } else {
            fragment.layerState?.setBbox(bbox)
        }

        mapView.invalidate()
    }
}
