/*
 * Persists the track held in NavigationState, either as a new track or by appending its settled
 * points to an existing one. Afterwards it always clears NavigationState's route and selected
 * index, whether or not anything was saved, so the next recording starts empty.
 */
package com.miberen.mapapp

import geo.RouteInfo

/**
 * Saves the currently recorded track, either as a new track or by adding its points to the existing
 * track given by [trackInfo], and resets the recording state afterwards.
 *
 * @param trackInfo Info of the track to save.
 * @param activity The [TileMapActivity] whose map controller stores the track.
 * @return the id of the saved track (-1 if nothing was saved) and [RouteInfo.isFinished] of [trackInfo].
 */
internal suspend fun trackSaveCoroutine(trackInfo: RouteInfo, activity: TileMapActivity): Pair<Long, Boolean> {
    val trkId: Long
    val currentTrackToSave = NavigationState.getCurrentRoute()

    if (currentTrackToSave != null) {
        // An id other than -1 marks an existing track, so only its settle points are appended and
        // the id comes back from appendTrackPoints.
        trkId = if (trackInfo.getId() != -1L) {
            // handle the "add to existing track" case
            activity.mapController.appendTrackPoints(trackInfo, currentTrackToSave.getSettlePoints())
        } else {
            trackInfo.setStatus(NavigationState.getSelectedIndex())
            currentTrackToSave.setInfo(trackInfo)
            activity.mapController.saveTrack(currentTrackToSave)
        }
    } else {
        trkId = -1L
    }
    // clear the current recorded Track data
    NavigationState.setCurrentRoute(null)
    NavigationState.setSelectedIndex(0)

    return Pair(trkId, trackInfo.isFinished())
}
