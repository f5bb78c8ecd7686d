package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.route.RouteSurfaceFragment

/**
 * A horizontal bar split into parts in proportion to the lengths of the given items (e.g. the
 * surface types along a route), one colour per part.
 */
class TypeDistributionPathView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    View(ctx, attrs) {

    /** The colour shown for a type. */
    class TypeColor(val type: String, val color: Int)

    private val paint = Paint().apply { style = Paint.Style.FILL }
    private var lengths: List<Double> = emptyList()
    private var colors: List<Int> = emptyList()

    /**
     * Shows [items] in order, the n-th part in the colour of the n-th entry of [styles] (repeating).
     */
    fun setData(items: List<RouteSurfaceFragment.Measurable>, styles: List<TypeColor>) {
        lengths = items.map { it.length }
        colors = items.indices.map { if (styles.isEmpty()) Color.GRAY else styles[it % styles.size].color }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val total = lengths.sum()
        if (total <= 0.0) return
        val w = (width - paddingLeft - paddingRight).toFloat()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        var x = paddingLeft.toFloat()
        for (i in lengths.indices) {
            val partWidth = (lengths[i] / total * w).toFloat()
            paint.color = colors[i]
            canvas.drawRect(x, top, x + partWidth, bottom, paint)
            x += partWidth
        }
    }
}
