package com.miberen.mapapp

import android.content.Context
import androidx.core.content.ContextCompat
import app.overlay.TrackOverlay
import geo.BoundingBox
import geo.FastDrawData
import geo.Track
import res.ColorRes

/**
 * Centers the map on the loaded track and shows it in the track overlay.
 */
class ApplyTrackCallback(
    private val result: Pair<BoundingBox?, FastDrawData?>,
    private val fragment: TileMapPreviewFragment,
    private val track: Track,
    private val context: Context
) : TileMapPreviewFragment.MapAction {

    override fun applyTo(mapView: ScreenTileMapView2) {

        //stop drawing the map while the track is applied
        mapView.setDoDraw(false)

        val bbox = result.first
        val fastDrawData = result.second

        if (bbox != null) {
            mapView.setZoomLevel(mapView.getZoomForBounds(bbox) - 1)
            mapView.setMapCenter(bbox.getCenter())
        }

        // overlay index 3 holds the track overlay
        val track_overlay = fragment.overlayManager.getOverlay(3) as TrackOverlay
        track_overlay.clearTracks()
        track_overlay.addTrack(track, ContextCompat.getColor(context, ColorRes.trackColor), fastDrawData)

        mapView.setDoDraw(true)
    }
}
