package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet

/**
 * Shows the direction to the destination relative to the heading: one arrow pointing where to
 * go, with the distance below it. Without a destination it shows an empty ring.
 */
class CDirectionView(context: Context, attrs: AttributeSet?) : BaseCompassView(context, attrs, false) {

    private val path = Path()

    override fun drawCompass(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        cardPaint.strokeWidth = r / 30f
        canvas.drawCircle(cx, cy, r, cardPaint)
        if (!destinationVisible) return
        canvas.save()
        canvas.rotate(courseToDestination - shownAzimuth, cx, cy)
        path.reset()
        path.moveTo(cx, cy - r * 0.85f)
        path.lineTo(cx - r * 0.4f, cy + r * 0.1f)
        path.lineTo(cx - r * 0.12f, cy + r * 0.1f)
        path.lineTo(cx - r * 0.12f, cy + r * 0.5f)
        path.lineTo(cx + r * 0.12f, cy + r * 0.5f)
        path.lineTo(cx + r * 0.12f, cy + r * 0.1f)
        path.lineTo(cx + r * 0.4f, cy + r * 0.1f)
        path.close()
        canvas.drawPath(path, coursePaint)
        canvas.restore()
        if (distanceText.isNotEmpty()) {
            textPaint.color = mainMarkerColor
            textPaint.textSize = r * 0.2f
            canvas.drawText(distanceText, cx, cy + r * 0.8f, textPaint)
        }
    }
}
