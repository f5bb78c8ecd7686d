/*
 * Shows a drawable through its own matrix so it can be pinch-zoomed, panned and reset by a double
 * tap. Setting an image or resizing the view calls fitImageToView, which centres the image, scales
 * it to fit, and stores that scale as minScale for centerImage to return to. Touches go first to
 * the GestureDetector, then the ScaleGestureDetector, then a one-finger pan. Each accepted change
 * updates imageMatrix and invalidates, and onDraw concatenates that matrix onto the canvas.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import app.util.ErrorLog
import app.util.MatrixScaleReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import kotlin.math.abs

/**
 * An ImageView that lets you scale/zoom/move the content.
 *
 */
class ScalableImageView(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var pivotX = 0f
    private var pivotY = 0f
    private var imageWidth = 0
    private var imageHeight = 0

    private var lastTouchX = 0f
    private var lastTouchY = 0f

    private var useSuperDraw = false
    /**
     * Set only in loadImageUrl, so detaching recycles a bitmap downloaded by URL and never one
     * passed directly to setImageBitmap.
     */
    private var bitmapRef: WeakReference<Bitmap?>? = null
    private var imageUrl: String? = null
    private var reloadUrl: String? = null

    private val imageMatrix = Matrix()
    /**
     * Scratch copy used to test a change before it goes into imageMatrix, reused across events
     * rather than allocated per event.
     */
    private val tempMatrix = Matrix()
    private val scaleDetector = ScaleGestureDetector(context, ScaleListener())
    private val gestureDetector = GestureDetector(context, GestureListener()).apply {
        setIsLongpressEnabled(false)
    }

    private var minScale = 1.0f
    private val viewRect = RectF()
    private val bitmapRect = RectF()
    private val transformedRect = RectF()
    private val zoomHelper = MatrixScaleReader()

    internal var scaleListener: OnScaleChangedListener? = null

    private inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener {

        private var lastFocusX = 0f
        private var lastFocusY = 0f
        /**
         * X scale when the pinch began, which onScaleEnd compares with the final scale.
         */
        private var startScale = 1.0f

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val focusX = detector.focusX
            val focusY = detector.focusY
            // Movement of the focus since the last accepted step, so a two-finger drag also pans.
            val dx = focusX - lastFocusX
            val dy = focusY - lastFocusY
            val factor = detector.scaleFactor

            // The step is tried on a copy and goes into imageMatrix only if the resulting X scale
            // stays at minScale or above; e.g. with minScale 1.0, scale 1.2 with factor 0.8 gives
            // 0.96, and that step is dropped.
            tempMatrix.set(imageMatrix)
            tempMatrix.postTranslate(dx, dy)
            tempMatrix.postScale(factor, factor, focusX, focusY)
            tempMatrix.mapRect(transformedRect, bitmapRect)

            val currScale = zoomHelper.getScaleX(tempMatrix)
            if (currScale >= minScale) {
                synchronized(imageMatrix) {
                    imageMatrix.postTranslate(dx, dy)
                    imageMatrix.postScale(factor, factor, focusX, focusY)
                }
                // The focus is stored only for accepted steps, so movement from a rejected step
                // carries into the next dx, dy.
                lastFocusX = focusX
                lastFocusY = focusY
                invalidate()
            }
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            startScale = zoomHelper.getScaleX(imageMatrix)
            lastFocusX = detector.focusX
            lastFocusY = detector.focusY
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val currScale = zoomHelper.getScaleX(imageMatrix)
            val deltaScale = abs(currScale - startScale)
            ErrorLog.logMessage("deltaScale: $deltaScale")
            // A pinch that ends below minScale or changes scale by under 0.01 (1.500 to 1.505,
            // say) snaps back to the centred fit and reports 0; otherwise listeners get the
            // absolute scale change.
            if (currScale < minScale || deltaScale < 0.01) {
                centerImage()
            } else {
                scaleListener?.onScaleChanged(deltaScale)
            }
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Drops any zoom or pan and returns to the centred fit.
         */
        override fun onDoubleTap(event: MotionEvent): Boolean {
            centerImage()
            return true
        }

        override fun onLongPress(event: MotionEvent) {
        }
    }

    override fun setImageBitmap(bmp: Bitmap?) {
        super.setImageBitmap(bmp)
        fitImageToView()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fitImageToView()
    }

    fun setImageURL(imgURL: String) {
        loadImageUrl(imgURL)
    }

    private fun fitImageToView() {
        val d = drawable ?: return
        // Before the first layout the size is 0, so fitting waits for onSizeChanged, which calls
        // this again.
        if (viewWidth <= 0 || viewHeight <= 0) return

        imageMatrix.reset()
        imageWidth = d.intrinsicWidth
        imageHeight = d.intrinsicHeight
        // Translating puts the image centre on the view centre; scaling by minScale around that
        // centre then fits the tighter side. Example: view 1000x500, image 2000x1000 gives
        // translate (-500, -250) and minScale 0.5, leaving the image at 0..1000 by 0..500.
        val centerX = viewWidth / 2f - (imageWidth / 2f)
        val centerY = viewHeight / 2f - (imageHeight / 2f)

        imageMatrix.setTranslate(centerX, centerY)
        minScale = (viewHeight / imageHeight.toFloat()).coerceAtMost(viewWidth / imageWidth)
        imageMatrix.postScale(minScale, minScale, pivotX, pivotY)
        bitmapRect.set(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        invalidate()
    }

    /**
     * Downloads and decodes on the IO dispatcher, then sets the bitmap on the main thread. An
     * IOException is logged and a null result is ignored, so the current image stays; nothing is
     * set if the view was detached meanwhile.
     */
    private fun loadImageUrl(url: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val bmp = withContext(Dispatchers.IO) {
                var bitmap: Bitmap? = null
                try {
                    URL(url).openConnection().getInputStream().use {
                        bitmap = BitmapFactory.decodeStream(it)
                    }
                } catch (ioe: IOException) {
                    ErrorLog.logException(ioe)
                }
                bitmap
            }
            if (isAttachedToWindow) {
                bmp?.let {
                    bitmapRef = WeakReference(it)
                    imageUrl = url
                    setImageBitmap(it)
                }
            }
        }
    }

    private fun recycleBitmap() {
        val bmp = bitmapRef?.get() ?: return
        if ((drawable as? BitmapDrawable)?.bitmap === bmp) {
            setImageDrawable(null)
            reloadUrl = imageUrl
        }
        bmp.recycle()
        bitmapRef = null
    }

    /**
     * Same transform as fitImageToView, but it reuses the stored image size and minScale.
     */
    private fun centerImage() {
        val centerX = viewWidth / 2f - (imageWidth / 2f)
        val centerY = viewHeight / 2f - (imageHeight / 2f)
        synchronized(imageMatrix) {
            imageMatrix.reset()
            imageMatrix.setTranslate(centerX, centerY)
            imageMatrix.postScale(minScale, minScale, pivotX, pivotY)
        }
        invalidate()

        scaleListener?.onScaleChanged(0f)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recycleBitmap()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reloadUrl?.let {
            reloadUrl = null
            loadImageUrl(it)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (useSuperDraw) {
            super.onDraw(canvas)
            return
        }

        val d = drawable ?: return

        val matrix = imageMatrix
        // Restoring in finally keeps the matrix from affecting later drawing even if draw throws.
        val pos = canvas.save()
        canvas.concat(matrix)
        try {
            d.draw(canvas)
        } finally {
            canvas.restoreToCount(pos)
        }
    }

    /**
     * The view centre becomes the pivot for fitting and recentring; refitting drops any zoom.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        pivotX = viewWidth / 2f
        pivotY = viewHeight / 2f
        viewRect.set(0f, 0f, viewWidth, viewHeight)
        fitImageToView()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val setChanged = gestureDetector.onTouchEvent(event)
        if (setChanged) {
            return true
        }

        // Skips the pan code while a pinch is in progress.
        if (scaleDetector.onTouchEvent(event)) {
            if (scaleDetector.isInProgress) {
                return true
            }
        }

        // A one-finger drag pans only if the moved image would still cover the whole view, so an
        // image smaller than the view never pans. The last touch advances only on accepted moves,
        // so rejected movement adds to the next delta.
        if (event.pointerCount == 1) {
            val x = event.x
            val y = event.y
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = x
                    lastTouchY = y
                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = x - lastTouchX
                    val dy = y - lastTouchY
                    tempMatrix.set(imageMatrix)
                    tempMatrix.postTranslate(dx, dy)
                    tempMatrix.mapRect(transformedRect, bitmapRect)
                    if (transformedRect.left <= 0 && transformedRect.top <= 0 && transformedRect.right >= viewRect.right && transformedRect.bottom >= viewRect.bottom) {
                        synchronized(imageMatrix) {
                            imageMatrix.postTranslate(dx, dy)
                        }
                        invalidate()
                        lastTouchX = x
                        lastTouchY = y
                    }
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Gets 0 when the image returns to its fit, otherwise the absolute scale change of a finished
     * pinch.
     */
    fun interface OnScaleChangedListener {
        fun onScaleChanged(delta: Float)
    }
}
