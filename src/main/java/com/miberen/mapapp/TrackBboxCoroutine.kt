/*
 * Replaces the tracks on the TrackOverlay under overlay id 3 with every drawable track in
 * trackIds, in order, each in the preference color for its index. Fast-draw data is fetched, and
 * built on demand when missing. When computeBBox is set, its bounds, or the full track bbox as a
 * fallback, are merged into one result box.
 */
package com.miberen.mapapp

import app.overlay.TrackOverlay
import app.util.ErrorLog
import geo.BoundingBox

private suspend fun trackBboxCoroutine(
    overlayManager: MapOverlayManager,
    trackIds: LongArray,
    activity: TileMapActivity,
    computeBBox: Boolean
): BoundingBox? {
    // track overlay
    val toLayer = overlayManager.getOverlay(3) as TrackOverlay
    toLayer.clearTracks()
    toLayer.isVisible = true

    var bboxx: BoundingBox? = null

    for ((ii, tid) in trackIds.withIndex()) {
        val trackData = activity.getTrackStore().getTrackData(tid)
        if (trackData != null && trackData.hasSegments()) {
            var fastDrawData = activity.getTrackStore().getFastDrawData(tid)
            if (fastDrawData == null) {
                // When building fails, fastDrawData stays null and the track is added without it.
                if (activity.getTrackStore().buildFastDraw(tid)) {
                    fastDrawData = activity.getTrackStore().getFastDrawData(tid)
                }
            }

            if (computeBBox) {
                val start = System.currentTimeMillis()

                val trackBbox = fastDrawData?.bbox ?: trackData.getBbox()

                // A copy of the first box found becomes the result, and later boxes are unioned into
                // it, so the tracks' own boxes stay as they are.
                if (bboxx == null) {
                    bboxx = trackBbox?.let { BoundingBox(it) }
                } else {
                    bboxx.union(trackBbox)
                }
                val time = System.currentTimeMillis() - start
                ErrorLog.log("bbox took $time")
            }

            toLayer.addTrack(
                trackData,
                MapOverlayManager.getTrackColorFromPrefs(activity.getAppPrefs(), activity.applicationContext, ii),
                fastDrawData
            )
        }
    }
    return bboxx
}
