package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import geo.Orientation

/**
 * Base of the compass views: they show the device orientation (when [registerSensorListener] is
 * set, the host feeds them sensor updates) and an optional course to a destination, and mark the
 * heading at the top center.
 */
abstract class AbstractCompassView(
    context: Context,
    attrs: AttributeSet?,
    registerSensorListener: Boolean
) : View(context, attrs) {

    /** True when the view takes orientation updates from the device sensors. */
    var registerSensorListener: Boolean = registerSensorListener

    /** Color of the main (cardinal direction) markers. */
    protected val mainMarkerColor = Color.WHITE

    /** Color of the north marker. */
    protected val mainMarkerNorthColor = Color.parseColor("#ffff3333")

    private val markerPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = mainMarkerNorthColor
    }
    private val markerPath = Path()

    /** Takes over the shown data of another compass view of the same kind. */
    abstract fun copyFrom(otherView: View)

    abstract fun setCourseToDestination(bearing: Float)

    abstract fun setOrientation(orientation: Orientation)

    /** Draws the heading marker: a small triangle at the top center pointing down. */
    protected open fun drawNorthMarker(canvas: Canvas) {
        val cx = canvas.width / 2f
        val size = canvas.height / 4f
        markerPath.reset()
        markerPath.moveTo(cx - size / 2, 0f)
        markerPath.lineTo(cx + size / 2, 0f)
        markerPath.lineTo(cx, size)
        markerPath.close()
        canvas.drawPath(markerPath, markerPaint)
    }
}
