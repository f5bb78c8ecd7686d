/*
 * Draws subclass content into an offscreen bitmap and copies that bitmap to the screen on each
 * onDraw, repainting it only when sthChanged is true. The bitmap is created in onSizeChanged for a
 * non-zero size, freed on detach and rebuilt on reattach. Subclasses set sthChanged and invalidate
 * to force a repaint.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

import androidx.core.graphics.createBitmap

abstract class BufferedView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var buffer: Bitmap? = null
    private var bufferCanvas: Canvas? = null
    private val useBuffer = true
    /**
     * Starts true and is set again whenever a new bitmap is made; onDraw clears it only after a
     * repaint has actually happened.
     */
    protected var sthChanged = true

    protected open val bgColor = Color.WHITE

    private fun recycleBuffer() {
        buffer?.recycle()
        buffer = null
        bufferCanvas = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The buffer was recycled on detach, and onSizeChanged may not fire again for an unchanged
        // size, so it is rebuilt here from the current size.
        if (useBuffer && buffer == null && width != 0 && height != 0) {
            onSizeChanged(width, height, width, height)
        }
    }

    override fun onDetachedFromWindow() {
        recycleBuffer()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        if (useBuffer) {
            if (sthChanged) {
                // With no buffer yet (zero size), nothing is painted and sthChanged stays true, so
                // the content is drawn once a buffer exists.
                bufferCanvas?.run {
                    drawColor(bgColor)
                    drawContent(this)
                    sthChanged = false
                }
            }
            buffer?.also { bm -> canvas.drawBitmap(bm, 0f, 0f, null) }
        } else {
            drawContent(canvas)
        }
    }

    protected abstract fun drawContent(canvas: Canvas)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != 0 && h != 0) {
            if (useBuffer) {
                // The old bitmap's memory is released before a bitmap of the new size is
                // allocated.
                buffer?.run {
                    this.recycle()
                    buffer = null
                }
                val bm = createBitmap(w, h, Bitmap.Config.ARGB_8888)
                // fill with the background color
                bm.eraseColor(bgColor)
                buffer = bm
                bufferCanvas = Canvas(bm)
                sthChanged = true
            }
        }
    }
}
