package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.location.Location
import app.overlay.MapOverlay
import geo.Orientation

/**
 * Base of the overlays that show the track being recorded (a line or breadcrumbs).
 * Holds the recording state (started, paused) and hands location updates and drawing to the style.
 */
abstract class LiveTrackStyle(ctx: Context) : MapOverlay() {

    protected val context: Context = ctx.applicationContext

    /** True while tracking runs (started and not paused). */
    var isActive = false
        protected set

    /** True while new locations are added to the track. */
    val isRecording: Boolean
        get() = isActive

    /** False while the stored track is (re)loaded; nothing is drawn meanwhile. */
    private var ready = true

    protected var showStartIcon = true
        private set

    protected fun setLoading(ready: Boolean) {
        this.ready = ready
    }

    fun setShowStartIcon(show: Boolean) {
        showStartIcon = show
    }

    fun setColor(color: Int) = setLineColor(color)

    abstract fun setLineColor(color: Int)

    abstract fun setLineWidth(width: Float)

    /** Draws the style's symbol into the whole [canvas] (e.g. for a legend). */
    abstract fun drawDirectionArrow(canvas: Canvas)

    abstract fun drawOverlay(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?)

    abstract fun onLocationChanged(loc: Location, orientation: Orientation?, isFix: Boolean)

    /** Loads the stored part of the current track. */
    abstract fun fetchTrackDataAsync()

    /** Called when the tracking service paused the track. */
    abstract fun updateForTrackPaused()

    fun onLocationUpdate(loc: Location, orientation: Orientation?, isFix: Boolean) {
        onLocationChanged(loc, orientation, isFix)
    }

    fun onTrackingStarted() {
        if (!isActive) {
            isActive = true
            fetchTrackDataAsync()
        }
    }

    fun onTrackingPaused() {
        if (isActive) {
            isActive = false
            updateForTrackPaused()
        }
    }

    override fun onReset() {
        isActive = false
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (ready) drawOverlay(c, mapView, drawTarget, matrix)
    }
}
