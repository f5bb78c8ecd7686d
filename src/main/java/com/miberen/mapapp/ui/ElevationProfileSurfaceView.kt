/*
 * Draws an elevation profile of a geographic segment on a SurfaceView from a background render
 * thread. The surface callbacks create the thread when the surface is created, record the size and
 * start the thread when it changes, and stop and join it before clearing the elevation source when
 * it is destroyed. Each loop pass rebuilds the line and fill paths only when the segment differs
 * from the last one drawn, then clears the canvas and posts the frame. The view size and the
 * segment are outer-view fields that the thread reads.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.DimenRes
import geo.GeoLine
import geo.GeoPoint
import geo.PointF2
import res.ColorRes
import app.util.DistanceCalculator
import util.GeoFormulas
import util.SrtmElevationSource
import app.util.lineTo
import app.util.logExceptionWithTag
import app.util.moveTo
import java.io.File

/**
 * A SurfaceView implementation to show the elevation chart.
 */
@Suppress("unused")
class ElevationProfileSurfaceView(ctx: Context, attrs: AttributeSet?) : SurfaceView(ctx, attrs),
    SurfaceHolder.Callback {

    private val appContext = ctx.applicationContext
    private var renderThread: ProfileRenderThread? = null

    private val elevationSource = SrtmElevationSource()
    private val geoCalculator = DistanceCalculator()
    private val profileSampler = GeoFormulas.DestinationCalculator()

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f

    /**
     * Cache directory of the SRTM files.
     */
    var srtmFileCache: File? = null

    /**
     * The segment to create the profile from.
     */
    var profileSegment: GeoLine? = null

    init {
        holder.addCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        viewWidth = width.toFloat()
        viewHeight = height.toFloat()
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f

        // The flag must be set before start(), or run() would see false and exit at once; the
        // NEW-state check keeps repeated size changes from starting the same thread twice.
        renderThread?.markRunning()
        if (renderThread?.state == Thread.State.NEW) {
            renderThread?.start()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A fresh thread per surface is needed because a Thread that has finished cannot be
        // started again.
        renderThread = ProfileRenderThread(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        try {
            // Clearing the flag ends the draw loop and join() waits for it, so the source is
            // cleared only after the thread has stopped using it.
            renderThread?.setRunning(false)
            renderThread?.join()

            elevationSource.clear()

        } catch (e: InterruptedException) {
            e.logExceptionWithTag()
        }
        renderThread = null
    }

    private inner class ProfileRenderThread(private val holder: SurfaceHolder) : Thread() {

        /**
         * Volatile so the flag written from the UI thread is seen by the render loop.
         */
        @Volatile
        private var running = false

        fun markRunning() {
            running = true
        }

        fun setRunning(value: Boolean) {
            running = value
        }

        private val strokePaint = Paint().apply {
            strokeWidth = resources.getDimension(DimenRes.profileStrokeWidth)
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(appContext, ColorRes.profileLineColor)
        }

        private val fillPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#33126f00")
        }

        private val linePath = Path()
        private val fillPath = Path()
        private var segmentLength = 0.0

        // elevation mapped to the top edge of the view
        private var maxElevation = 200.0
        private val samplePoint = GeoPoint()
        private val screenPoint = PointF2()
        private var lastSegment: GeoLine? = null

        /**
         * For example, a 1000 m segment, distance 500, width 400 gives x = 200; elevation 100 with
         * maxElevation 200 and height 300 gives y = 150, and elevations above maxElevation land
         * above the top edge.
         */
        private fun projectToScreen(distance: Double, value: Double, p: PointF2) {
            p.x = (distance / segmentLength * viewWidth).toFloat()
            p.y = viewHeight - (value / maxElevation * viewHeight).toFloat()
        }

        private fun updatePath() {
            // Rebuilding is skipped while the segment equals the stored copy, so the loop redraws
            // cached paths.
            if (lastSegment != null && lastSegment == profileSegment) return

            fillPath.reset()
            linePath.reset()

            profileSegment?.also { segment ->
                fillPath.moveTo(0f, viewHeight)
                val p1 = segment.start
                val p2 = segment.end
                segmentLength = geoCalculator.distance(p1, p2)

                val bearing = geoCalculator.bearing(p1, p2)
                // Splits the segment into 50 steps; the loop condition admits one step past the
                // end, so the last sample sits just beyond the right edge.
                val sampleDist = segmentLength / 50.0
                var firstDone = false
                var dist = 0.0

                // The positive-step check stops a zero-length segment from looping forever, since
                // dist would never grow.
                while (sampleDist > 0.0 && dist <= segmentLength + sampleDist) {
                    profileSampler.destinationFrom(p1, dist, bearing, samplePoint)
                    // srtmFileCache must be set before a segment is drawn, or this throws.
                    val elevation = elevationSource.getElevation(srtmFileCache!!, samplePoint)
                    projectToScreen(dist, elevation, screenPoint)
                    if (!firstDone) {
                        linePath.moveTo(screenPoint)
                        firstDone = true

                    } else {
                        linePath.lineTo(screenPoint)
                    }
                    // The fill path starts at the bottom-left corner, follows the profile and is
                    // closed down to the bottom-right.
                    fillPath.lineTo(screenPoint)
                    dist += sampleDist
                }

                fillPath.lineTo(viewWidth, viewHeight)
                fillPath.close()

                if (lastSegment == null) {
                    lastSegment = GeoLine()
                }
                lastSegment?.setFromLine(segment)

            } ?: run {
                // With no segment, a flat line across the vertical center is drawn instead.
                linePath.moveTo(0f, centerY)
                linePath.lineTo(viewWidth, centerY)
            }
        }

        override fun run() {
            while (running) {
                if (holder.surface.isValid) {
                    updatePath()
                    // Hardware canvas locking exists from API 26 onward; older versions use the
                    // software canvas.
                    val canvas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        holder.lockHardwareCanvas()
                    } else {
                        holder.lockCanvas()
                    }

                    canvas?.also {
                        // Painting the whole canvas translucent black each frame replaces the
                        // previous frame's content.
                        it.drawARGB(153, 0, 0, 0)

                        it.drawPath(fillPath, fillPaint)
                        it.drawPath(linePath, strokePaint)

                        holder.unlockCanvasAndPost(it)
                    }
                }
            }
        }
    }
}
