package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import app.util.UnitFormatter
import kotlin.math.roundToInt

/**
 * Shows the heading as a number with its compass point (e.g. "275° W"), and the course to the
 * destination below it when one is set.
 */
class NumericCompassView(context: Context, attrs: AttributeSet?) : BaseCompassView(context, attrs, false) {

    override fun drawCompass(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        val deg = shownAzimuth.roundToInt() % 360
        textPaint.color = mainMarkerColor
        textPaint.textSize = r * 0.5f
        canvas.drawText("$deg°", cx, cy, textPaint)
        textPaint.textSize = r * 0.3f
        canvas.drawText(UnitFormatter.toCompassPoint(deg.toFloat()), cx, cy + r * 0.4f, textPaint)
        if (destinationVisible) {
            textPaint.textSize = r * 0.22f
            val course = ((courseToDestination.roundToInt() % 360) + 360) % 360
            canvas.drawText("→ $course°  $distanceText", cx, cy + r * 0.8f, textPaint)
        }
    }
}
