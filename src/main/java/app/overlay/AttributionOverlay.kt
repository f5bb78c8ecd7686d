/*
 * Draws an optional attribution string in the top-right corner of the map over a translucent
 * rounded box. The constructor builds both paints from resources once, setAttribution stores the
 * text, and each drawContent call measures that text and sizes the box to fit it. While the text
 * is null, nothing is drawn.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.res.AppRes
import app.res.ids.ResourceIdSetB
import com.miberen.mapapp.MapView

abstract class AttributionOverlay(ctx: Context) : MapOverlay() {

    private var attribution: String? = null

    private val padding: Float

    private val appContext: Context

    private val textPaint: Paint

    private val backgroundPaint: Paint

    init {
        padding = ctx.resources.getDimension(AppRes.DimenRes.padding)
        appContext = ctx.applicationContext
        textPaint = Paint().apply {
            color = Color.parseColor("#ff333333")
            textSize = ctx.resources.getDimension(ResourceIdSetB.attributionTextSize)
            isAntiAlias = true
            // With right alignment, the x given to drawText is the text's right end, so the text
            // ends padding short of the view's right edge.
            textAlign = Paint.Align.RIGHT
        }
        backgroundPaint = Paint().apply {
            color = Color.parseColor("#88888888")
            strokeWidth = 2f
            style = Paint.Style.FILL_AND_STROKE
        }
    }

    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        val attr = this.attribution ?: return
        val view = mapView as View
        val right = view.width
        val top = view.top

        val width = textPaint.measureText(attr).toInt()

        // With a view width of 1080, text 100 wide and padding 8, the box spans x from 964 to 1080
        // and y from top+padding down to the text baseline.
        RectF(
            right - width - 2 * padding,
            top + padding,
            right.toFloat(),
            top + padding + textPaint.textSize
        )
            .apply {
                // A negative inset grows the box by one pixel above and below.
                inset(0f, -1f)
                canvas.drawRoundRect(this, 4f, 4f, backgroundPaint)
            }
        canvas.drawText(attr, right - padding, top + padding + textPaint.textSize, textPaint)
    }

    fun setAttribution(attribution: String?) {
        this.attribution = attribution
    }
}
