package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import com.miberen.mapapp.R
import app.util.ErrorLog
import app.util.LineClipper
import app.util.TrackLevels
import com.miberen.mapapp.MapView
import com.miberen.mapapp.WaypointIcons
import geo.BoundingBox
import geo.PointF2
import geo.TrackPoint
import geo.TrackSummary
import geo.TrackFastDraw
import geo.GeoPoint2
import java.util.Collections
import kotlin.math.min

/**
 * Overlay for showing one or more tracks.
 *
 * @property defaultColor The default line color.
 * @property linePaint The paint for the track.
 * @property fadePaint The translucent paint for tracks whose levels are not ready yet.
 * @property trackRenderer The line clipper to draw the track.
 * @property showStart Flag indicating if the start marker should be shown.
 * @property showEnd Flag indicating if the end marker should be shown.
 * @param ctx The current context
 * @param trackIconStartType The type of the track start icon.
 * @param trackIconEndType The type of the track end icon.
 * @param defaultColor The default line color. Value is a color int
 * @param lineWidth The line width in pixel.
 */
class TrackOverlay(
    ctx: Context,
    trackIconStartType: WaypointIcons.WaypointType,
    trackIconEndType: WaypointIcons.WaypointType,
    private val defaultColor: Int,
    lineWidth: Float
) : MapOverlay() {

    /** The line paint */
    private val linePaint: Paint

    /** The translucent paint for tracks whose levels are not ready yet. */
    private val fadePaint: Paint

    /** The track line renderer. */
    private val trackRenderer = LineClipper()

    /** State showing the start marker. */
    private var showStart = true

    /** State showing the end marker. */
    private var showEnd = true

    /** The tracks to show. */
    private val tracks = ArrayList<Track>()

    /** The track IDs to show. */
    private var trackIds = ArrayList<Long>()

    /** Map to store the track colors with the track ID as key. */
    private val colorMap = HashMap<Long, Int>()

    /** The IDs of the removed tracks. */
    private val removedIds = HashSet<Long>()

    /** The current drawing color. */
    private var color = defaultColor

    /** The screen position to store the coordinate-to-screen conversion. */
    private val tmpPoint = PointF2()

    /** The bounding box. Used for temp. screen size. */
    private val tmpBounds = BoundingBox()

    /** The icon size read from the resources. */
    private val iconSize: Float

    /** The start icon. */
    private val startIcon: WaypointIcons.MapIcon

    /** The end icon. */
    private val endIcon: WaypointIcons.MapIcon

    /**
     * Flag to remember if this overlay handles touch events.
     */
    private val touchEnabled = true

    /** The ID of the track whose start or end point was touched last. */
    var selectedId = -1L
        private set

    /** The rect to check as touch filter. */
    private val hitRect = RectF()

    /** The screen position of the point to test. */
    private val hitPoint = PointF2()

    /** The slop to add around the screen position of the tested point. */
    private val hitSlop: Float

    /** Flag indicating the touch for this overlay is ongoing. */
    private var dragging = false

    /** The MapView used for refreshs. */
    private var mapView: MapView? = null

    /** The IDs restored from the saved instance state. */
    var savedIds: LongArray? = null
        private set

    init {
        linePaint = Paint().apply {
            color = defaultColor
            strokeWidth = lineWidth
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

        fadePaint = Paint(linePaint).apply { alpha = 102 }

        iconSize = ctx.resources.getDimension(R.dimen.track_icon_size)

        val icons = WaypointIcons(ctx)
        startIcon = icons.getIcon(trackIconStartType)
            ?: icons.getIcon(WaypointIcons.WaypointType.TrackStart)!!

        endIcon = icons.getIcon(trackIconEndType)
            ?: icons.getIcon(WaypointIcons.WaypointType.TrackEnd)!!

        zIndex = 200
        hitSlop = ctx.resources.getDimension(R.dimen.track_hit_slop)
    }

    /**
     * Pack the currently set track IDs into a LongArray.
     */
    private fun copyTrackIds(): LongArray? {
        if (trackIds.isEmpty()) {
            return null
        }
        val result = LongArray(trackIds.size)
        var i = 0
        trackIds.forEach { result[i++] = it }
        return result
    }

    /**
     * Check the given [point] for hits within the hitrec.
     */
    private fun hitTest(point: TrackPoint, x: Float, y: Float): Boolean {
        if (!tmpBounds.containsGPoint(point)) {
            return false
        }
        val mapView = mapView ?: return false
        mapView.toPixel(point, hitPoint)
        hitRect.set(hitPoint.x, hitPoint.y, hitPoint.x, hitPoint.y)
        hitRect.inset(-hitSlop, -hitSlop)
        return hitRect.contains(x, y)
    }

    /**
     * Draw the tracks.
     *
     * @param canvas The target canvas to draw on.
     * @param mapView The current map view instance.
     * @param m A matrix passed to the screen conversion.
     */
    @Synchronized
    private fun drawTracks(canvas: Canvas, mapView: MapView, m: Matrix?) {
        if (tracks.isEmpty()) {
            return
        }

        try {
            mapView.getVisibleBox(tmpBounds)

            // normalize the bounds.
            tmpBounds.normalize()

            for (track in tracks) {
                if (!track.visible) {
                    continue
                }

                if (!track.rendered) {
                    track.overlay?.apply {
                        trackRenderer.drawLines(
                            canvas,
                            mapView,
                            tmpBounds,
                            fdPoints,
                            fadePaint,
                            null
                        )
                    }
                    continue
                }

                val trackLevels = track.labelGroup ?: continue
                val lastPoint = trackLevels.lastPoint
                val firstPoint = trackLevels.firstPoint
                val points = trackLevels.pointsForZoom(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)

                if (points.isEmpty()) {
                    continue
                }

                drawTrackLine(canvas, tmpBounds, mapView, points, track.color)

                if (firstPoint != null && tmpBounds.containsGPoint(firstPoint)) {
                    toScreen(mapView, firstPoint, m, tmpPoint)
                    if (showStart) {
                        startIcon.drawAt(canvas, tmpPoint)
                    }
                }
                if (lastPoint != null && tmpBounds.containsGPoint(lastPoint)) {
                    toScreen(mapView, lastPoint, m, tmpPoint)
                    if (showEnd) {
                        endIcon.drawAt(canvas, tmpPoint)
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }
    }

    private fun drawTrackLine(canvas: Canvas, bounds: BoundingBox, mapView: MapView, points: List<GeoPoint2>, color: Int) {
        linePaint.color = color
        trackRenderer.drawLines(
            canvas,
            mapView,
            bounds,
            points,
            linePaint,
            null
        )
    }

    /**
     * @return The amount of tracks to show.
     */
    fun getTrackIdCount() = trackIds.size

    /**
     * @return The IDs of the tracks to show or null.
     */
    fun getTrackIds(): List<Long>? = if (!trackIds.isEmpty()) Collections.unmodifiableList(trackIds) else null

    /**
     * @return The amount of tracks set to this overlay.
     */
    fun getTrackCount() = tracks.size

    /**
     * Get the visibility flag for a track with a given ID.
     *
     * @param trackId The track ID to check the visibility.
     * @return The visibility flag, false if no track with the given ID is set.
     */
    @Synchronized
    fun isTrackVisible(trackId: Long): Boolean {
        tracks.forEach {
            if (it.trackId == trackId) {
                return it.visible
            }
        }
        return false
    }

    /**
     * Handle screen touch.
     */
    override fun handleTouch(event: MotionEvent): Boolean {
        if (!touchEnabled || tracks.isEmpty()) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                synchronized(this) {
                    tracks.forEach {
                        if (!it.rendered || !it.visible) return@forEach

                        dragging = it.startPoint?.let { point -> hitTest(point, event.x, event.y) }
                            ?: false
                        if (dragging) {
                            selectedId = it.trackId
                            return true
                        }

                        dragging =
                            it.endPoint?.let { point -> hitTest(point, event.x, event.y) } ?: false
                        if (dragging) {
                            selectedId = it.trackId
                            return true
                        }
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> return dragging
            MotionEvent.ACTION_UP -> if (dragging) {
                dragging = false
                return true
            }
        }

        return false
    }

    /**
     * Remove all tracks set.
     */
    @Synchronized
    fun clearTracks() {
        tracks.clear()
        trackIds.clear()
        colorMap.clear()
    }

    /**
     * Remove all the tracks with the given IDs.
     */
    @Synchronized
    fun removeTracks(ids: LongArray?) {
        if (ids == null || ids.isEmpty()) {
            return
        }

        removedIds.clear()
        ids.forEach {
            trackIds.remove(it)
            removedIds.add(it)
            colorMap.remove(it)
        }

        val removeTracks = ArrayList<Track>()
        if (!tracks.isEmpty()) {
            tracks.forEach {
                if (removedIds.contains(it.trackId)) {
                    removeTracks.add(it)
                }
            }
        }
        for (track in removeTracks) {
            tracks.remove(track)
        }
    }

    /**
     * Update the show-end-waypoint flag to the given values.
     *
     * @param show If true the track-end waypoint will be shown.
     */
    fun setShowEnd(show: Boolean) {
        this.showEnd = show
    }

    /**
     * Update the show-start-waypoint flag to the given values.
     *
     * @param show If true the track-start waypoint will be shown.
     */
    fun setShowStart(show: Boolean) {
        this.showStart = show
    }

    /**
     * Set the line width to the given value.
     *
     * @param width The new line width.
     */
    fun setLineWidth(width: Float) {
        linePaint.strokeWidth = width
    }

    /**
     * Set the color of the track with the given ID.
     *
     * @param trackId The track ID used to identify the track
     * @param color The new track color. Value is a color int
     */
    @Synchronized
    fun setTrackColor(trackId: Long, color: Int) {
        this.color = color
        if (!trackIds.contains(trackId)) {
            return
        }
        colorMap[trackId] = color

        if (!tracks.isEmpty()) {
            tracks.forEach {
                if (it.trackId == trackId) {
                    it.color = color
                }
            }
        }
    }

    /**
     * Set the visible state of a track with the given ID.
     *
     * @param trackId The ID of the track to update.
     * @param visible The new visibility flag.
     */
    @Synchronized
    fun setTrackVisible(trackId: Long, visible: Boolean) {
        tracks.forEach {
            if (it.trackId == trackId) {
                it.visible = visible
            }
        }
    }

    /**
     * Draw the tracks on the content layer.
     */
    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, m: Matrix?) {
        this.mapView = mapView

        drawTracks(canvas, mapView, m)
    }

    /**
     * Draw a zigzag line with the current color.
     */
    override fun onDrawExtras(canvas: Canvas) {
        val width = canvas.width
        val height = canvas.height
        val centerX = width.toFloat() / 2f
        val centerY = height.toFloat() / 2f

        val size = min(centerX, centerY)
        val borderMargin = size / 8f
        val crossSize = min(width, height).toFloat() / 4f

        linePaint.color = color
        // lower left to the upper left of the center.
        canvas.drawLine(
            borderMargin,
            height.toFloat() - borderMargin,
            centerX - crossSize,
            centerY - crossSize,
            linePaint
        )

        // across the center to lower right
        canvas.drawLine(
            centerX - crossSize,
            centerY - crossSize,
            centerX + crossSize,
            centerY + crossSize,
            linePaint
        )

        // from there to upper right
        canvas.drawLine(
            centerX + crossSize,
            centerY + crossSize,
            width.toFloat() - borderMargin,
            borderMargin,
            linePaint
        )
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)

        val restoredIds = savedInstanceState.getLongArray(key)
        if (restoredIds != null) {
            if (removedIds.isEmpty()) {
                savedIds = restoredIds
            } else {
                val ids = ArrayList<Long>()
                restoredIds.forEach {
                    if (!removedIds.contains(it)) {
                        ids.add(it)
                    }
                }

                if (ids.isNotEmpty()) {
                    val arr = LongArray(ids.size)
                    ids.forEachIndexed { index, l -> arr[index] = l }
                    savedIds = arr
                } else {
                    savedIds = null
                }
            }
        } else {
            savedIds = null
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)

        val currentIds = copyTrackIds()
        if (currentIds != null) {
            outState.putLongArray(key, currentIds)
        }
    }

    /**
     * Add a track to the overlay.
     *
     * @param geoTrack The track to add.
     * @param trackColor The color of the track. Value is a  color int
     * @param overlays The track-summary-list to create the tracks.
     */
    @Synchronized
    fun addTrack(
        geoTrack: geo.Track?,
        trackColor: Int,
        overlays: TrackFastDraw? = null
    ) {
        geoTrack ?: return

        if (geoTrack.pointCount < 2) {
            return
        }

        val trackId = geoTrack.trackInfo?.id ?: -1L

        if (trackIds.contains(trackId)) {
            return
        }
        trackIds.add(trackId)

        val segs = geoTrack.segments
        if (segs.isEmpty()) {
            return
        }

        colorMap[trackId] = trackColor

        var segIdx = 0
        val summaries = overlays?.segments
        val summaryCount = summaries?.size ?: 0
        segs.forEach { trackSegment ->
            val idx = segIdx++
            trackSegment.points?.let {
                if (it.size > 1) {
                    val track = Track(trackId, it, trackColor)
                    if (idx < summaryCount) {
                        track.overlay = summaries?.get(idx)
                    }
                    tracks.add(track)
                }
            }
        }

        tracks.forEach { track ->
            val trackLevels = TrackLevels()
            trackLevels.loadTrackPoints(track.points, track)
            track.labelGroup = trackLevels
        }
    }

    /**
     * Get the track color for the track with the given [trackId].
     *
     * @return Teh color int. If no color is set for the given ID the default color is returned.
     */
    fun getTrackColor(trackId: Long): Int {
        return colorMap[trackId] ?: defaultColor
    }

    /**
     * Helper class used for each track set to this overlay.
     */
    private inner class Track(
        val trackId: Long,
        val points: ArrayList<TrackPoint>,
        var color: Int
    ) : TrackLevels.LevelsListener {

        /** The visibility flag for the current track. */
        var visible = true

        /** The TrackLevels to get the points from. */
        var labelGroup: TrackLevels? = null

        /** The track overlay to draw before levels are rendered. */
        var overlay: TrackSummary? = null

        /** Get notified from the tracks levels when are ready to use. */
        var rendered = false

        /** This track's first point. */
        val startPoint: TrackPoint?

        /** This track's last point. */
        val endPoint: TrackPoint?

        init {
            startPoint = points.firstOrNull()?.let {
                TrackPoint(it)
            }

            endPoint = points.lastOrNull()?.let {
                TrackPoint(it)
            }
        }

        override fun onLevelsReady(levels: TrackLevels) {
            rendered = true
            this@TrackOverlay.mapView?.redraw()
        }
    }
}
