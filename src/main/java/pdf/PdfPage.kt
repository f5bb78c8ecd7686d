package pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

/**
 * A page of a [PdfDocument]: its elements are placed one below the other over the page.
 */
class PdfPage internal constructor(val format: Format) {

    /** Page formats, sizes in points (1/72 inch). */
    enum class Format(val width: Int, val height: Int) {
        A4Portrait(595, 842)
    }

    private val content = PdfLayout().apply {
        setOrientation(PdfLayout.Orientation.Vertical)
    }

    fun addElement(element: PdfElement) {
        content.addElement(element)
    }

    /** Draws the page onto [canvas] (of the page's size). */
    fun draw(canvas: Canvas) {
        content.draw(canvas, 0, 0, format.width, format.height)
    }

    /** The page as an image (white background), e.g. for a preview. */
    fun toBitmap(): Bitmap? {
        return try {
            Bitmap.createBitmap(format.width, format.height, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                canvas.drawColor(Color.WHITE)
                draw(canvas)
            }
        } catch (e: OutOfMemoryError) {
            null
        }
    }
}
