/*
 * Draws the live track as filled dots of one size, one per point in a shared list, with the start
 * icon over the first point. The list changes in three ways: fetchTrackDataAsync replaces it on a
 * background thread with the stored points of the live track, onLocationChanged appends fixes
 * while recording, and onReset clears it. Every access, drawing included, synchronizes on the
 * list. setLoading(false) before the load and setLoading(true) in finally stop the base class from
 * drawing while the list is replaced, even when the query throws.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.bulkdownload.TrackRepository
import app.util.ErrorLog
import geo.BoundingBox
import geo.GeoPoint
import geo.Orientation
import geo.PointF2

/**
 * Live track shown as breadcrumbs: a dot of fixed size (independent of the line width setting)
 * at every recorded location, and the start icon at the first one.
 */
class FixedLiveTrackStyle(
    ctx: Context,
    color: Int,
    density: Float,
    trackIconStart: WaypointIcons.WaypointType
) : LiveTrackStyle(ctx) {

    private val points = ArrayList<GeoPoint>()
    /**
     * Three density-independent pixels in screen pixels; at density 2 the dot radius is 6 px.
     */
    private val radius = 3f * density
    /**
     * May be null, and then no start icon is drawn.
     */
    private val trackIcon: WaypointIcons.MapIcon? = WaypointIcons(ctx).getIcon(trackIconStart)
    private val screenPoint = PointF2()
    private val viewBounds = BoundingBox()

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        this.color = color
    }

    override fun setLineColor(color: Int) {
        paint.color = color
    }

    /** Breadcrumbs keep their fixed size. */
    override fun setLineWidth(width: Float) {}

    override fun drawDirectionArrow(canvas: Canvas) {
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        // Legend symbol: three dots on a diagonal from lower left to upper right. On a 100 by 100
        // canvas the centres are (25,75), (50,50) and (75,25), each with radius 10.
        val r = minOf(w, h) / 10
        for (i in 1..3) {
            canvas.drawCircle(w * i / 4, h - h * i / 4, r, paint)
        }
    }

    override fun fetchTrackDataAsync() {
        setLoading(false)
        object : Thread() {
            override fun run() {
                try {
                    val loaded = TrackRepository.getInstance(context)
                        .queryTrackPoints("track_id=?", arrayOf(LIVE_TRACK_ID.toString()), "_id")
                    // A null result keeps the points already held.
                    if (loaded != null) {
                        synchronized(points) {
                            points.clear()
                            points.addAll(loaded)
                        }
                    }
                } catch (e: Exception) {
                    ErrorLog.log(e)
                } finally {
                    setLoading(true)
                }
            }
        }.start()
    }

    override fun updateForTrackPaused() {}

    override fun onLocationChanged(loc: Location, orientation: Orientation?, isFix: Boolean) {
        // Only positions that are fixes and arrive while recording are added.
        if (isRecording && isFix) {
            synchronized(points) {
                points.add(GeoPoint(loc.latitude, loc.longitude))
            }
        }
    }

    override fun onReset() {
        super.onReset()
        synchronized(points) { points.clear() }
    }

    override fun drawOverlay(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // Bounds are refreshed on each draw, so points outside the current view are skipped before
        // the screen projection.
        mapView.fillViewBounds(viewBounds)
        synchronized(points) {
            for (p in points) {
                if (!viewBounds.containsGPoint(p)) continue
                toScreen(mapView, p, matrix, screenPoint)
                canvas.drawCircle(screenPoint.x, screenPoint.y, radius, paint)
            }
            val first = points.firstOrNull()
            // The start icon follows the showStartIcon switch and is drawn only when the first
            // point lies in view.
            if (showStartIcon && first != null && viewBounds.containsGPoint(first)) {
                toScreen(mapView, first, matrix, screenPoint)
                trackIcon?.drawAt(canvas, screenPoint)
            }
        }
    }

    companion object {
        /** Id under which the tracking service stores the track being recorded. */
        private const val LIVE_TRACK_ID = 64558
    }
}
