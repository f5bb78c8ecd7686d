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
private suspend fun CacheMapSpecifyZoomActivity.loadBounds(info: BulkDownloadStore.BulkDownloadInfo): BoundingBox? =
    withContext(Dispatchers.Default) {
        when (type) {
            TrackType.Track -> {
                info.itemId = trackId
                info.type = "track"
                trackSource()
            }
            TrackType.Route -> {
                info.itemId = trackId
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
    val track = TrackRepository.getInstance(this).getTrackPoints(trackId) ?: return null
    return BoundingBox.createFrom(track)
}

private fun CacheMapSpecifyZoomActivity.routeSource(): BoundingBox? {
    val repo = RouteRepository.getInstance(this)
    val points = repo.getRoutePoints(trackId) ?: repo.getRouteWaypoints(trackId) ?: return null
    return BoundingBox.createFrom(points)
}
