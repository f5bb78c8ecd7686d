package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.util.DistanceFormatter
import geo.Orientation
import kotlin.math.abs
import kotlin.math.min

/**
 * A round compass: the card turns with the heading (animated), north is marked in red, and the
 * course to a destination is shown as an arrow with the distance in the middle.
 */
open class BaseCompassView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    registerSensorListener: Boolean = false
) : AbstractCompassView(context, attrs, registerSensorListener), CompassView {

    /** The heading to show (degrees). */
    protected var targetAzimuth = 0f

    /** The heading drawn now; moves towards [targetAzimuth]. */
    protected var shownAzimuth = 0f

    @JvmField protected var courseToDestination = 0f
    @JvmField protected var destinationVisible = false
    protected var distanceText: String = ""

    protected val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.GRAY
    }
    protected val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = mainMarkerColor
    }
    protected val coursePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#ff33b5e5")
    }
    private val arrowPath = Path()

    override fun copyFrom(otherView: View) {
        if (otherView !is BaseCompassView) return
        registerSensorListener = otherView.registerSensorListener
        targetAzimuth = otherView.targetAzimuth
        shownAzimuth = otherView.shownAzimuth
        courseToDestination = otherView.courseToDestination
        destinationVisible = otherView.destinationVisible
        distanceText = otherView.distanceText
    }

    override fun setCourseToDestination(bearing: Float) {
        courseToDestination = bearing
    }

    override fun setDistanceLabel(label: DistanceFormatter) {
        distanceText = label.format(context)
    }

    override fun setDestinationVisible(visible: Boolean) {
        destinationVisible = visible
    }

    override fun setOrientation(orientation: Orientation) {
        targetAzimuth = ((orientation.azimuth % 360f) + 360f) % 360f
    }

    override fun hasOwnOrientation(): Boolean = registerSensorListener

    override fun isAnimating(): Boolean = abs(angleDiff(shownAzimuth, targetAzimuth)) > 0.5f

    /** Moves the shown heading one step towards the target; true while more steps follow. */
    protected fun stepAnimation(): Boolean {
        val d = angleDiff(shownAzimuth, targetAzimuth)
        shownAzimuth = if (abs(d) <= 0.5f) targetAzimuth else (shownAzimuth + d * 0.3f + 360f) % 360f
        return shownAzimuth != targetAzimuth
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val more = stepAnimation()
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        val size = min(w, h).toFloat()
        if (size > 0f) {
            val cx = paddingLeft + w / 2f
            val cy = paddingTop + h / 2f
            drawCompass(canvas, cx, cy, size / 2f * 0.9f)
            drawNorthMarker(canvas)
        }
        if (more) postInvalidateOnAnimation()
    }

    /** Draws the card turned by the shown heading, and the destination arrow and distance. */
    protected open fun drawCompass(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        cardPaint.strokeWidth = r / 30f
        canvas.drawCircle(cx, cy, r, cardPaint)
        canvas.save()
        canvas.rotate(-shownAzimuth, cx, cy)
        for (deg in 0 until 360 step 15) {
            val len = if (deg % 90 == 0) r * 0.2f else if (deg % 45 == 0) r * 0.12f else r * 0.07f
            canvas.drawLine(cx, cy - r, cx, cy - r + len, cardPaint)
            canvas.rotate(15f, cx, cy)
        }
        textPaint.textSize = r * 0.2f
        val labels = arrayOf("N", "E", "S", "W")
        for (i in 0 until 4) {
            textPaint.color = if (i == 0) mainMarkerNorthColor else mainMarkerColor
            canvas.drawText(labels[i], cx, cy - r * 0.62f, textPaint)
            canvas.rotate(90f, cx, cy)
        }
        if (destinationVisible) {
            canvas.rotate(courseToDestination, cx, cy)
            arrowPath.reset()
            arrowPath.moveTo(cx, cy - r * 0.95f)
            arrowPath.lineTo(cx - r * 0.1f, cy - r * 0.75f)
            arrowPath.lineTo(cx + r * 0.1f, cy - r * 0.75f)
            arrowPath.close()
            canvas.drawPath(arrowPath, coursePaint)
        }
        canvas.restore()
        if (destinationVisible && distanceText.isNotEmpty()) {
            textPaint.color = mainMarkerColor
            textPaint.textSize = r * 0.22f
            canvas.drawText(distanceText, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
        }
    }

    private fun angleDiff(from: Float, to: Float): Float {
        var d = (to - from) % 360f
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }
}
