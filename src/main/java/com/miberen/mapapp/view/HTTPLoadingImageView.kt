/*
 * Shows a bitmap fetched over HTTP: assigning imageURL launches a main-thread coroutine that
 * downloads and decodes the image on the IO dispatcher, then displays it or reports to
 * errorListener. When recycleOnDetach is set, detaching recycles the bitmap, and reattaching
 * downloads it again.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.util.ErrorLog
import app.util.ErrorTextResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.net.URL
import res.StyleableRes

class HTTPLoadingImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * A simple interface for a listener which gets notified in case of errors.
     */
    interface ErrorListener {

        /**
         * Gets called in case of errors.
         *
         * @param txt The error message.
         */
        fun onError(txt: String)
    }

    /**
     * Sent as the User-Agent header when set; it must be assigned before imageURL, whose setter
     * starts the download at once.
     */
    var userAgent: String? = null

    /** Weak reference to the last loaded bitmap. */
    private var imageRef: WeakReference<Bitmap>? = null

    /**
     * The HTTP url of the image
     */
    var imageURL: String? = null
        set(value) {
            // A null value is stored but leaves the shown image and any running download alone.
            field = value
            value?.let {
                loadImage(it)
            }
        }

    var errorListener: ErrorListener? = null

    var recycleOnDetach: Boolean = true

    init {
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, StyleableRes.HTTPLoadingImageView, 0, 0)
            if (ta.hasValue(StyleableRes.HTTPLoadingImageView_imageUrl)) {
                imageURL = ta.getString(StyleableRes.HTTPLoadingImageView_imageUrl)
            }
            ta.recycle()
        }
    }

    private fun loadImage(imageURL: String) {
        val job = CoroutineScope(Dispatchers.Main)

        job.launch {
            var image: Bitmap? = null
            withContext(Dispatchers.IO) {
                image = downLoadBitmap(imageURL)
            }
            // A null bitmap reports a generic message with the URL; after an exception a resolved
            // message has also been posted, so the listener gets two onError calls.
            image?.let { idx ->
                imageRef = WeakReference(idx)
                setImageBitmap(idx)
            } ?: run {
                errorListener?.onError("Image could not be loaded: $imageURL")
            }
        }
    }

    /**
     * Runs on the IO dispatcher; returns null when the request fails or the stream cannot be
     * decoded.
     */
    private fun downLoadBitmap(imageURL: String): Bitmap? {
        try {
            val url = URL(imageURL)
            val uc = url.openConnection()
            userAgent?.let {
                uc.setRequestProperty("User-Agent", it)
            }
            val `is` = uc.getInputStream()
            `is`.use {
                return BitmapFactory.decodeStream(`is`)
            }
        } catch (actor: Exception) {
            // Posted so the listener is called on the view's UI thread rather than the IO thread.
            post { errorListener?.onError(ErrorTextResolver.resolve(actor)) }
            ErrorLog.logException(actor)
        }
        return null
    }

    /**
     * Clearing the drawable leaves it null, which onAttachedToWindow takes as the signal to
     * reload.
     */
    private fun recycleBitmap() {
        if (recycleOnDetach) {
            imageRef?.get()?.recycle()
            setImageDrawable(null)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // the image recycled at the last detach is loaded again
        if (drawable == null && imageRef != null) imageURL?.let { loadImage(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recycleBitmap()
    }
}
