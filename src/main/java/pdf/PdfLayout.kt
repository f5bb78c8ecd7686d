package pdf

import android.graphics.Canvas
import android.view.ViewGroup
import kotlin.math.max

/**
 * A linear layout of PDF elements (like a LinearLayout): the children are placed one below the
 * other ([Orientation.Vertical]) or side by side ([Orientation.Horizontal]); children with a size
 * of 0 share the remaining space by their weights (of [setWeightSum], if given).
 */
open class PdfLayout : PdfElement() {

    enum class Orientation { Vertical, Horizontal }

    private val children = ArrayList<PdfElement>()
    private var orientation = Orientation.Vertical
    private var weightSum = 0.0

    init {
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
    }

    fun setWeightSum(weightSum: Double) {
        this.weightSum = weightSum
    }

    fun addElement(element: PdfElement) {
        children.add(element)
    }

    private fun childWidth(child: PdfElement, innerWidth: Int): Int {
        val avail = innerWidth - child.marginLeft - child.marginRight
        return if (child.width > 0) minOf(child.width, avail) else avail
    }

    /** Weight of a child sharing space: children of size 0 without a weight count 1. */
    private fun shareWeight(child: PdfElement): Double = if (child.weight > 0) child.weight else 1.0

    override fun measureHeight(width: Int): Int {
        val inner = width - 2 * padding
        val content = if (orientation == Orientation.Vertical) {
            children.sumOf { c ->
                c.marginTop + c.marginBottom + (if (c.height > 0) c.height else c.measureHeight(childWidth(c, inner)))
            }
        } else {
            val widths = rowWidths(inner)
            children.indices.maxOfOrNull { i ->
                val c = children[i]
                c.marginTop + c.marginBottom + (if (c.height > 0) c.height else c.measureHeight(widths[i]))
            } ?: 0
        }
        return content + 2 * padding
    }

    override fun measureWidth(): Int {
        val content = if (orientation == Orientation.Horizontal) {
            children.sumOf { it.measureWidth() + it.marginLeft + it.marginRight }
        } else {
            children.maxOfOrNull { it.measureWidth() + it.marginLeft + it.marginRight } ?: 0
        }
        return content + 2 * padding
    }

    /** The widths of the children of a row. */
    private fun rowWidths(inner: Int): IntArray {
        val widths = IntArray(children.size)
        var used = 0
        var weights = 0.0
        for ((i, c) in children.withIndex()) {
            used += c.marginLeft + c.marginRight
            when {
                c.width > 0 -> widths[i] = c.width
                c.width == ViewGroup.LayoutParams.WRAP_CONTENT -> widths[i] = c.measureWidth()
                else -> {
                    weights += shareWeight(c)
                    continue
                }
            }
            used += widths[i]
        }
        val rest = max(0, inner - used)
        val total = if (weightSum > 0) weightSum else weights
        for ((i, c) in children.withIndex()) {
            if (c.width == 0 || c.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                widths[i] = if (total > 0) (rest * shareWeight(c) / total).toInt() else 0
            }
        }
        return widths
    }

    /** The heights of the children of a column of the given inner height. */
    private fun columnHeights(innerWidth: Int, innerHeight: Int): IntArray {
        val heights = IntArray(children.size)
        var used = 0
        var weights = 0.0
        var images = 0
        for ((i, c) in children.withIndex()) {
            used += c.marginTop + c.marginBottom
            when {
                c.height > 0 -> heights[i] = c.height
                c.height == ViewGroup.LayoutParams.WRAP_CONTENT -> {
                    heights[i] = c.measureHeight(childWidth(c, innerWidth))
                    if (c is PdfViewImage) images += heights[i]
                }
                else -> {
                    weights += shareWeight(c)
                    continue
                }
            }
            used += heights[i]
        }
        var rest = innerHeight - used
        if (rest < 0 && images > 0) {
            // shrink the images so that the column fits
            val factor = max(0.0, (images + rest).toDouble() / images)
            for ((i, c) in children.withIndex()) {
                if (c is PdfViewImage && c.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    heights[i] = (heights[i] * factor).toInt()
                }
            }
            rest = 0
        }
        rest = max(0, rest)
        val total = if (weightSum > 0) weightSum else weights
        for ((i, c) in children.withIndex()) {
            if (c.height == 0 || c.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                heights[i] = if (total > 0) (rest * shareWeight(c) / total).toInt() else 0
            }
        }
        return heights
    }

    override fun draw(canvas: Canvas, left: Int, top: Int, width: Int, height: Int) {
        val innerLeft = left + padding
        val innerTop = top + padding
        val innerWidth = width - 2 * padding
        val innerHeight = height - 2 * padding
        if (orientation == Orientation.Vertical) {
            val heights = columnHeights(innerWidth, innerHeight)
            var y = innerTop
            for ((i, c) in children.withIndex()) {
                y += c.marginTop
                val w = childWidth(c, innerWidth)
                val x = innerLeft + c.marginLeft + when (c.align) {
                    PdfElement.Align.Left -> 0
                    PdfElement.Align.Center -> (innerWidth - c.marginLeft - c.marginRight - w) / 2
                    PdfElement.Align.Right -> innerWidth - c.marginLeft - c.marginRight - w
                }
                c.draw(canvas, x, y, w, heights[i])
                y += heights[i] + c.marginBottom
            }
        } else {
            val widths = rowWidths(innerWidth)
            var x = innerLeft
            for ((i, c) in children.withIndex()) {
                x += c.marginLeft
                val h = if (c.height > 0) c.height else if (c.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    c.measureHeight(widths[i])
                } else innerHeight - c.marginTop - c.marginBottom
                c.draw(canvas, x, innerTop + c.marginTop, widths[i], h)
                x += widths[i] + c.marginRight
            }
        }
    }
}
