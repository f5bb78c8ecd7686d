package pdf

import android.graphics.Canvas
import android.view.ViewGroup

/**
 * An element of a PDF page (text, image, layout), laid out like a view: a width and height
 * (a size in points, [ViewGroup.LayoutParams.MATCH_PARENT] or [ViewGroup.LayoutParams.WRAP_CONTENT];
 * 0 with a weight means a share of the parent's space), margins, padding and an alignment.
 */
abstract class PdfElement {

    enum class Align { Left, Center, Right }

    internal var width: Int = ViewGroup.LayoutParams.MATCH_PARENT
        private set
    internal var height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
        private set
    internal var align: Align = Align.Left
        private set
    internal var weight: Double = 0.0
        private set
    internal var marginLeft = 0
        private set
    internal var marginTop = 0
        private set
    internal var marginRight = 0
        private set
    internal var marginBottom = 0
        private set
    internal var padding = 0
        private set

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun setAlign(align: Align) {
        this.align = align
    }

    fun setWeight(weight: Double) {
        this.weight = weight
    }

    fun setMarginLeft(margin: Int) {
        marginLeft = margin
    }

    fun setMarginTop(margin: Int) {
        marginTop = margin
    }

    fun setMarginRight(margin: Int) {
        marginRight = margin
    }

    fun setMarginBottom(margin: Int) {
        marginBottom = margin
    }

    fun setPadding(padding: Int) {
        this.padding = padding
    }

    /** The height the element needs at the given width (content width plus padding). */
    internal abstract fun measureHeight(width: Int): Int

    /** The width the content needs (for [ViewGroup.LayoutParams.WRAP_CONTENT] in a row). */
    internal abstract fun measureWidth(): Int

    /** Draws the element into the given box (padding not yet applied). */
    internal abstract fun draw(canvas: Canvas, left: Int, top: Int, width: Int, height: Int)
}
