/*
 * Draws a live GPS track in up to three parts. Recent fixes are held in trackPoints and drawn as
 * raw lines. Older points are passed to a TrackLevels, which supplies per-zoom point lists. After
 * a pause, saved segments are drawn through a lazily created TrackOverlay. While recording,
 * onLocationChanged appends fixes and, past 100 points, hands a copy to TrackLevels; onLevelsReady
 * then installs the result and trims trackPoints. Location, loader and draw threads share
 * trackPoints and segmentData, so both are guarded by synchronized blocks.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.bulkdownload.TrackRepository
import geo.BoundingBox
import geo.GeoPoint
import geo.Orientation
import geo.PointF2
import geo.Track
import kotlin.math.min
import app.overlay.MapOverlay
import app.overlay.TrackOverlay
import app.util.ErrorLog
import app.util.GeoUtils
import app.util.TrackLevels

/**
 * Overlay that shows the live track.
 */
class LiveTrackOverlay(
    ctx: Context,
    color: Int,
    width: Float,
    trackIconStart: WaypointIcons.WaypointType,
) : LiveTrackStyle(ctx), TrackLevels.LevelsListener {

    /**
     * Set only by updateForTrackPaused and never cleared here; while it is true, drawOverlay also
     * draws the segment layer.
     */
    private var paused = false
    /**
     * Marks where the start icon is drawn; it is null until a first point is known and after a
     * pause.
     */
    private var firstPoint: GeoPoint? = null

    /**
     * Also serves as the lock for every read and write of the raw points.
     */
    private val trackPoints = ArrayList<GeoPoint>()
    private var segmentData: TrackLevels? = null
    private val geoUtils = GeoUtils()

    /**
     * paint, screenPoint, screenPointPrev and viewBounds are reused on every draw, so drawing
     * allocates no new objects.
     */
    private val paint: Paint = Paint()
    private val screenPoint = PointF2()
    private val viewBounds = BoundingBox()
    private val screenPointPrev = PointF2()
    private var trackIcon: WaypointIcons.MapIcon? = WaypointIcons(ctx).getIcon(trackIconStart)
    /**
     * Kotlin's default lazy is synchronized, so the overlay is built exactly once, even when it is
     * first reached from the loader thread.
     */
    private val segmentLayer: Lazy<TrackOverlay> =
        lazy { TrackOverlay(context, WaypointIcons.WaypointType.TrackSegmentStart, WaypointIcons.WaypointType.TrackSegmentEnd, color, width) }

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = width
        paint.strokeCap = Paint.Cap.ROUND
    }

    /**
     * Draw the cached segments.
     *
     * @param canvas the [Canvas] to draw on
     * @param mapView the [MapView]
     * @param bounds a [BoundingBox]
     * @param zoom the zoom level
     */
    private fun drawCachedSegments(canvas: Canvas, mapView: MapView, bounds: BoundingBox, zoom: Int) {
        // Nothing is drawn until a TrackLevels has reported itself ready and has levels.
        if (segmentData == null || !segmentData!!.ready || segmentData!!.levels == null) {
            return
        }

        if (bounds.intersects(segmentData!!.levels!!)) {
            // Holding this lock while drawing makes onLevelsReady, which locks the same instance
            // before replacing it, wait until the draw finishes.
            synchronized(segmentData!!) {
                val points = segmentData!!.pointsForZoom(zoom, mapView.baseScale)
                synchronized(points) {
                    drawPolyline(
                        canvas,
                        mapView,
                        bounds,
                        points
                    )
                }
            }
        }
    }

    /**
     * Draw the track points on the canvas.
     *
     * @param canvas the [Canvas]
     * @param mapView the [MapView]
     * @param bounds the [BoundingBox]
     */
    private fun drawTrackPoints(canvas: Canvas, mapView: MapView, bounds: BoundingBox) {
        synchronized(trackPoints) {
            drawPolyline(canvas, mapView, bounds, trackPoints)
        }
    }

    /**
     * Helper method to draw a polyline.
     *
     * @param canvas the [Canvas]
     * @param mapView the [MapView]
     * @param bounds the [BoundingBox]
     * @param points the points to connect
     */
    private fun drawPolyline(
        canvas: Canvas,
        mapView: MapView,
        bounds: BoundingBox,
        points: ArrayList<GeoPoint>,
    ) {
        synchronized(points) {
            val max = points.size
            // With fewer than two points there is no segment to draw.
            if (max < 2) return
            var p1 = points[0]
            var prevOk = true
            // screenPointPrev holds p1's screen position only while drawn segments follow each
            // other. After a skipped segment it is stale, so p1 is projected again. prevOk never
            // returns to true, so from then on p1 is reprojected for each visible segment. For
            // points A, B, C, D with only B–C off view, A–B is drawn, B–C is skipped, and C is
            // reprojected before C–D is drawn.
            mapView.toScreenPoint(p1, screenPointPrev)

            for (i in 1 until max) {
                val p2 = points[i]

                if (geoUtils.isSegmentVisible(p1, p2, bounds)) {
                    if (!prevOk) {
                        mapView.toScreenPoint(p1, screenPointPrev)
                    }
                    mapView.toScreenPoint(p2, screenPoint)
                    canvas.drawLine(
                        screenPointPrev.x,
                        screenPointPrev.y,
                        screenPoint.x,
                        screenPoint.y,
                        paint
                    )
                    // The end of this segment becomes the start of the next without projecting it
                    // again.
                    screenPointPrev.setFromPoint(screenPoint)
                } else {
                    prevOk = false
                }
                p1 = p2
            }
        }
    }

    private val segmentLayerInstance: TrackOverlay
        get() = segmentLayer.value



    /**
     * Flush the current [TrackLevels]
     */
    private fun flushSegmentsToCache() {
        // A copy is passed, so the processing does not see points added later. This overlay is the
        // listener that receives the result in onLevelsReady.
        TrackLevels(segmentData, true).loadGPoints(ArrayList(trackPoints), this)
    }

    /**
     * Load the track data async.
     */
    override fun fetchTrackDataAsync() {
        ErrorLog.logWithTag("LiveTrackOverlay2#fetchTrackdataAsynchron")

        // setLoading(true) sits in the finally block, so it runs even if a query throws.
        setLoading(false)
        object : Thread() {
            override fun run() {
                try {
                    val m = TrackRepository.getInstance(context)

                    val td: Track? = m.trackWithSegments

                    // If a track with segments exists, its segments go to the segment layer and
                    // only points with _id above the highest segment end are loaded. Otherwise all
                    // points of the track are loaded.
                    val gPoints = if (td != null) {
                        segmentLayerInstance.addTrack(td, paint.color)
                        val selection = "track_id=? AND _id>?"
                        val selectionArgs =
                            arrayOf(64558.toString(), m.queryMaxSegmentEnd(64558).toString())
                        ErrorLog.logWithTag("tp seg max id: " + selectionArgs[1])
                        m.queryTrackPoints(selection, selectionArgs, null)
                    } else {
                        m.queryTrackPointsByTrack(64558)
                    }

                    if (gPoints != null) {
                        TrackLevels().loadGPoints(gPoints, this@LiveTrackOverlay)
                        // firstPoint is set only when more than one point was loaded.
                        if (gPoints.size > 1) {
                            firstPoint = gPoints.first()
                        }
                    }
                } finally {
                    setLoading(true)
                }
            }
        }.start()
    }

    /**
     * Load the track from a list of points.
     *
     * @param points the points
     */
    fun setTrackPoints(points: List<GeoPoint>) {
        synchronized(trackPoints) {
            trackPoints.clear()
            trackPoints.addAll(points)
        }
        // An empty list clears the points and then throws NoSuchElementException from first().
        firstPoint = points.first()
    }

    /**
     * This method should be called, when the track is paused.
     */
    override fun updateForTrackPaused() {
        ErrorLog.logWithTag("LiveTRackOverlay2#updateForTrackPaused")
        val m = TrackRepository.getInstance(context)
        val td = m.trackWithSegments
        // Without a track that has segments, nothing changes and paused stays false.
        if (td != null && td.segments.isNotEmpty()) {
            segmentLayerInstance.addTrack(td, paint.color)
            paused = true
            synchronized(trackPoints) { trackPoints.clear() }
            firstPoint = null
            segmentData = null
        }
    }

    override fun drawDirectionArrow(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height
        val wf = w.toFloat()
        val hf = h.toFloat()
        val cx = wf / 2
        val cy = hf / 2

        // For a 400x200 canvas: cx=200, cy=100, margin=12.5 and arrowSize=50. The three strokes
        // run (12.5,187.5)→(150,50)→(250,150)→(387.5,12.5), a zigzag from the lower-left corner to
        // the upper-right.
        val margin = min(cx, cy) / 8
        val arrowSize = min(w, h) / 4f
        canvas.drawLine(margin, hf - margin, cx - arrowSize, cy - arrowSize, paint)
        canvas.drawLine(cx - arrowSize, cy - arrowSize, cx + arrowSize, cy + arrowSize, paint)
        canvas.drawLine(cx + arrowSize, cy + arrowSize, wf - margin, margin, paint)
    }

    override fun onLevelsReady(pdg: TrackLevels) {
        synchronized(trackPoints) {
            trackPoints.clear()
            // Only the last point of the zoom-0 list is kept, so the next raw fix joins the end of
            // the cached line.
            val tps = pdg.pointsForZoom(0, 1f)
            if (!tps.isEmpty()) {
                trackPoints.add(0, tps.last())
            }
        }

        if (segmentData == null) {
            segmentData = pdg
        } else {
            // The swap happens under the old instance's lock, so a draw that is still using it
            // completes first.
            segmentData!!.let {
                synchronized(it) {
                    segmentData = pdg
                }
            }
        }
    }

    override fun drawOverlay(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: MapOverlay.DrawTarget,
        matrix: Matrix?
    ) {
        val start = System.currentTimeMillis()

        mapView.fillViewBounds(viewBounds)

        // Raw points are drawn before the cached levels.
        drawTrackPoints(canvas, mapView, viewBounds)
        drawCachedSegments(canvas, mapView, viewBounds, mapView.zoomLevelAdjustedToESPGS3857)

        if (isActive && firstPoint != null && viewBounds.containsGPoint(firstPoint!!)) {
            mapView.toScreenPoint(firstPoint!!, screenPoint)
            trackIcon?.drawAt(canvas, screenPoint)
        }

        if (paused) {
            segmentLayerInstance.drawContent(canvas, mapView, drawTarget, matrix)
        }
    }

    override fun onLocationChanged(loc: Location, orientation: Orientation?, isFix: Boolean) {
        // Only fixes taken while recording are added.
        if (isRecording && isFix) {
            val p = GeoPoint(loc.latitude, loc.longitude)
            if (firstPoint == null) {
                firstPoint = p
            }
            synchronized(trackPoints) {
                trackPoints.add(p)

                // The flush fires on the 101st point. trackPoints is trimmed later, in
                // onLevelsReady, not here.
                if (trackPoints.size > 100) {
                    flushSegmentsToCache()
                }
            }
        }
    }

    /**
     * The new color applies to the next draw; the segment layer takes the color passed to it in
     * addTrack.
     */
    override fun setLineColor(color: Int) {
        paint.color = color
    }

    override fun setLineWidth(width: Float) {
        paint.strokeWidth = width
    }
}
