package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet

/**
 * A compass rose (field type 20): the eight-pointed star turns with the heading; north in red.
 */
class RoseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseCompassView(context, attrs, false) {

    private val path = Path()

    override fun drawCompass(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        canvas.save()
        canvas.rotate(-shownAzimuth, cx, cy)
        for (i in 0 until 8) {
            val len = if (i % 2 == 0) r else r * 0.6f
            path.reset()
            path.moveTo(cx, cy - len)
            path.lineTo(cx - r * 0.1f, cy)
            path.lineTo(cx + r * 0.1f, cy)
            path.close()
            coursePaint.color = if (i == 0) mainMarkerNorthColor else mainMarkerColor
            canvas.drawPath(path, coursePaint)
            canvas.rotate(45f, cx, cy)
        }
        canvas.restore()
        coursePaint.color = COURSE_COLOR
        if (destinationVisible) {
            canvas.save()
            canvas.rotate(courseToDestination - shownAzimuth, cx, cy)
            canvas.drawCircle(cx, cy - r * 0.95f, r * 0.06f, coursePaint)
            canvas.restore()
        }
    }

    private companion object {
        val COURSE_COLOR = android.graphics.Color.parseColor("#ff33b5e5")
    }
}
