/*
 * Works out the area a bulk download should cover from the activity's current selection, and
 * writes the matching kind and item id onto the given download info. Track and route selections
 * become the box around their points, read on the Default dispatcher, and any other selection uses
 * the activity's own bbox.
 */
package com.miberen.mapapp

import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.RouteRepository
import app.bulkdownload.TrackRepository
import com.miberen.mapapp.TrackType
import geo.BoundingBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Derives the bulk download bbox + type + itemId from the user choice.
 * Track and route lookups hit [TrackRepository] / [RouteRepository]; otherwise
 * the selected bbox is returned.
 */
internal suspend fun CacheMapSpecifyZoomActivity.loadBounds(info: BulkDownloadStore.BulkDownloadInfo): BoundingBox? =
    withContext(Dispatchers.Default) {
        when (cacheMapType) {
            TrackType.Track -> {
                info.itemId = trackOrRouteId
                info.type = "track"
                // This is null when the repository has no points for this id, even though type and
                // itemId were already written to info.
                trackSource()
            }
            TrackType.Route -> {
                info.itemId = trackOrRouteId
                info.type = "route"
                routeSource()
            }
            else -> {
                info.type = "bbox"
                bbox
            }
        }
    }

private fun CacheMapSpecifyZoomActivity.trackSource(): BoundingBox? {
    val track = TrackRepository.getInstance(this).getTrackPointsForTrack(trackOrRouteId) ?: return null
    return BoundingBox.fromPointList(track)
}

private fun CacheMapSpecifyZoomActivity.routeSource(): BoundingBox? {
    val repo = RouteRepository.getInstance(this)
    // Route points come first. Contour points are read only when the route has none, and null
    // comes back when neither exists.
    val points = repo.getRoutePoints(trackOrRouteId) ?: repo.getContourPoints(trackOrRouteId) ?: return null
    return BoundingBox.fromPointList(points)
}
