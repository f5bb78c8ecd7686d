package app.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import app.res.AppRes
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.GeoPoint
import geo.PointF2

/**
 * Overlay that will display a bitmap.
 */
class BitmapOverlay(
        ctx: Context,
        initialBounds: BoundingBox? = null,
        initialBitmap: Bitmap? = null
) : MapOverlay() {

    private var bounds: BoundingBox? = null
    private var rotation = 0f

    private var bitmap: Bitmap? = null
    private var title: String? = null
    private var subtitle: String? = null

    private var titlePaint: TextPaint? = null
    private var subtitlePaint: TextPaint? = null

    private var subtitleLayout: StaticLayout? = null

    /**
     * The paint object used for drawing the bitmap to the canvas.
     */
    private val bitmapPaint: Paint

    /**
     * The top-left point for this overlay on the map view.
     */
    private var topLeft: GeoPoint = GeoPoint(.0, .0)

    /**
     * The bottom-right point for this overlay on the map view.
     */
    private var bottomRight: GeoPoint = GeoPoint(.0, 0.0)

    /**
     * The reusable MapViews PointF2 instance used to calculate the actual
     * position and scale of the bitmap drawn.
     */
    private val screenPoint = PointF2(0f, 0f)

    /**
     * The reusable RectF instance holding the bitmap's position and size on screen.
     */
    private val destRect = RectF()

    /**
     * The maximum zoom level this bitmap will be rendered.
     */
    private var maxZoom = -1

    /**
     * Margin of the title from the right edge of the view.
     */
    private val edgeMargin: Float

    private val titleTopOffset: Float

    init {
        bitmapPaint = Paint().apply {
            alpha = 204
            style = Paint.Style.STROKE
        }

        if (initialBounds != null && initialBitmap != null) {
            setBitmap(initialBitmap, initialBounds)
        }

        edgeMargin = ctx.resources.getDimension(AppRes.DimenRes.marginEdge)

        titleTopOffset = ctx.resources.getDimension(AppRes.DimenRes.marginTop)
    }

    override fun onReset() {
        bitmap?.also { b ->
            if (!b.isRecycled) {
                b.recycle()
                bitmap = null
            }
        }
    }

    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (maxZoom != -1 && mapView.zoomLevel > maxZoom) return

        val bmp = bitmap
        if (bmp?.isRecycled != false) return

        title?.also {
            val view = mapView as View
            var y = titleTopOffset + titlePaint!!.textSize
            canvas.drawText(it, view.width - edgeMargin, y, titlePaint!!)
            subtitle?.also {
                if (subtitleLayout == null) {
                    subtitleLayout = StaticLayout(it, subtitlePaint, view.width, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, true)
                }
                y += titlePaint!!.textSize
                canvas.save()
                canvas.translate(view.width - subtitleLayout!!.width - edgeMargin, y)
                subtitleLayout!!.draw(canvas)
                canvas.restore()
            }
        }

        mapView.geoToScreen(topLeft, screenPoint)
        destRect.left = screenPoint.x
        destRect.top = screenPoint.y

        mapView.geoToScreen(bottomRight, screenPoint)
        destRect.right = screenPoint.x
        destRect.bottom = screenPoint.y

        if (rotation == 0f) {
            canvas.drawBitmap(bmp, null, destRect, bitmapPaint)
        } else {
            canvas.save()
            canvas.rotate(rotation, destRect.centerX(), destRect.centerY())
            canvas.drawBitmap(bmp, null, destRect, bitmapPaint)
            canvas.restore()
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)
        val bbkey = joinKey(key, "bbox")

        if (savedInstanceState.containsKey(bbkey)) {
            val bb: BoundingBox? = savedInstanceState.getParcelable(bbkey)
            val bmp: Bitmap? = savedInstanceState.getParcelable(joinKey(key, "bmp"))

            if (bb != null && bmp != null) {
                setBitmap(bmp, bb)
            }
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        bounds?.also {
            val b = bitmap
            if (b != null && !b.isRecycled) {
                outState.putParcelable(joinKey(key, "bbox"), BoundingBox(it))
                outState.putParcelable(joinKey(key, "bmp"), bitmap)
            }
        }
    }

    /**
     * Set the bitmap and the bounding box where to paint the bitmap to.
     * @param bmp The bitmap.
     * @param bounds The bounding box.
     */
    @Synchronized
    fun setBitmap(bmp: Bitmap, bounds: BoundingBox) {
        onReset()
        this.bounds = bounds
        this.bitmap = bmp
        this.topLeft = bounds.getNorthWestPoint(this.topLeft)
        this.bottomRight = bounds.getSouthEastPoint(this.bottomRight)
    }

    companion object {

    }
}
