/*
 * Shows a loading message and resets the TrackOverlay registered under overlay id 3. It then
 * loads one track's data for the given mode, draws it in the first preference color and returns
 * its bounding box when requested.
 */
package com.miberen.mapapp

import app.overlay.TrackOverlay
import geo.BoundingBox
import res.ResStrings

private suspend fun trackOverlayLoadCoroutine(
    activity: TileMapActivity,
    overlayManager: MapOverlayManager,
    trackId: Long,
    mode: Int,
    computeBBox: Boolean
): BoundingBox? {
    activity.showToast(activity.getString(ResStrings.loading))

    // track overlay
    val toLayer = overlayManager.getOverlay(3) as TrackOverlay
    toLayer.clearTracks()
    toLayer.isVisible = true

    var bboxx: BoundingBox? = null
    val trackData = activity.getTrackStore().getTrackData(trackId, mode)
    // Missing or segment-less data leaves the overlay cleared and returns null.
    if (trackData != null && trackData.hasSegments()) {
        if (computeBBox) {
            bboxx = trackData.getBbox()
        }

        toLayer.addTrack(
            trackData,
            MapOverlayManager.getTrackColorFromPrefs(activity.getAppPrefs(), activity.applicationContext, 0)
        )
    }
    return bboxx
}
