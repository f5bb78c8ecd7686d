package pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

/**
 * An image of a view (e.g. the map or a chart) on a PDF page, scaled to the element's width and
 * keeping the view's aspect ratio. The view is drawn when the element is created.
 */
class PdfViewImage(view: View) : PdfElement() {

    private val bitmap: Bitmap? = if (view.width > 0 && view.height > 0) {
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also {
            view.draw(Canvas(it))
        }
    } else null

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    override fun measureHeight(width: Int): Int {
        val bmp = bitmap ?: return 2 * padding
        return ((width - 2 * padding).toLong() * bmp.height / bmp.width).toInt() + 2 * padding
    }

    override fun measureWidth(): Int = (bitmap?.width ?: 0) + 2 * padding

    override fun draw(canvas: Canvas, left: Int, top: Int, width: Int, height: Int) {
        val bmp = bitmap ?: return
        val availW = width - 2 * padding
        val availH = height - 2 * padding
        if (availW <= 0 || availH <= 0) return
        // fit into the box, keeping the aspect ratio
        val scale = minOf(availW.toFloat() / bmp.width, availH.toFloat() / bmp.height)
        val w = (bmp.width * scale).toInt()
        val h = (bmp.height * scale).toInt()
        val x = left + padding + when (align) {
            PdfElement.Align.Left -> 0
            PdfElement.Align.Center -> (availW - w) / 2
            PdfElement.Align.Right -> availW - w
        }
        val y = top + padding
        canvas.drawBitmap(bmp, null, Rect(x, y, x + w, y + h), paint)
    }
}
