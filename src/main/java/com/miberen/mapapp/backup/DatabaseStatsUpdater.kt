/*
 * Reads record counts from the waypoint, track, route, measurement and shape stores and writes
 * each into the matching observable field on mapAppContext, then optionally counts waypoint
 * photos. Every store count is clamped at zero before it is stored. All queries run on the calling
 * thread, one after another.
 */
package com.miberen.mapapp.backup

import android.content.Context
import app.bulkdownload.MeasurementStore
import app.bulkdownload.RouteDatabase
import app.bulkdownload.ShapeStore
import app.bulkdownload.TrackRepository
import app.bulkdownload.WaypointStore
import java.io.File
import kotlin.math.max

class DatabaseStatsUpdater(
    private val context: Context,
    private val mapAppContext: MapAppContext,
    private val countPhotos: Boolean,
) {
    fun update() {
        val waypointStore = WaypointStore.getOrCreate(context)
        val waypointCount = waypointStore.countAll()
        // A store result of -1, for example, is stored as 0.
        mapAppContext.waypointCount.longValue = max(0L, waypointCount)

        val trackRepository = TrackRepository.getOrCreate(context)
        val trackCount = trackRepository.countTracksExcludingCurrent()
        mapAppContext.trackCount.longValue = max(0L, trackCount)

        val routeDatabase = RouteDatabase.getOrCreate(context)
        val routeCount = routeDatabase.countRoutes()
        mapAppContext.routeCount.longValue = max(0L, routeCount)

        val measurementStore = MeasurementStore.getOrCreate(context)
        mapAppContext.measurementCount.longValue = max(0L, measurementStore.countMeasurements())

        val shapeStore = ShapeStore.getOrCreate(context)
        mapAppContext.shapeCount.longValue = max(0L, shapeStore.countShapes())

        // With countPhotos false the photo count is reset to 0 rather than left as it was.
        var photoCount = 0
        if (countPhotos) {
            val photos = waypointStore.queryPhotoRows()
            for (photo in photos) {
                // Photo rows whose file no longer exists on disk are not counted.
                if (File(photo.fPath).exists()) photoCount++
            }
        }
        mapAppContext.photoCount.intValue = photoCount
    }
}
