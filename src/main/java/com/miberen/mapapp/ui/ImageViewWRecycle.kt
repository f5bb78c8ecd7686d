/*
 * Image view that recycles the bitmap it last showed, both when a new bitmap replaces it and when
 * the view leaves the window.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import java.lang.ref.WeakReference

/**
 * An ImageView implementation that takes care of recycling the attached bitmap.
 *
 */
class ImageViewWRecycle(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * Weak so the view does not keep the bitmap alive; if it has already been collected, recycling
     * is skipped.
     */
    private var bitmapRef: WeakReference<Bitmap?>? = null

    private fun recycleBitmap() {
        bitmapRef?.get()?.recycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recycleBitmap()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    fun setOnAttachedToWindowListener(l: DisplayUtils) {
    }

    /**
     * The previous bitmap is recycled before the new one is shown, so a bitmap handed in here must
     * not still be drawn elsewhere.
     */
    override fun setImageBitmap(bm: Bitmap) {
        if (bitmapRef != null && bitmapRef?.get() !== bm)
            recycleBitmap()
        super.setImageBitmap(bm)
        bitmapRef = WeakReference(bm)
    }
}
