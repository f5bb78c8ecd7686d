package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import app.overlay.CompassOverlay
import app.overlay.LocationOverlay
import app.overlay.MapOverlay
import app.overlay.ScaleBarOverlay

/**
 * Overlay base that renders the map around a spot into an [ImageView].
 */
abstract class SpotOverlayBase(
    ctx: Context,
    imageView: ImageView?
) : MapOverlay() {

    companion object {

        private val rendererClasses = listOf(
            LocationOverlay::class.java,
            ScaleBarOverlay::class.java,
            CompassOverlay::class.java
        )
    }

    private var bitmap: Bitmap? = null

    /**
     * If true, the spot should be visible.
     */
    private var spotVisible = false

    var context: Context = ctx

    private var imageView: ImageView? = imageView

    private val iconWidth = ctx.resources.getDimensionPixelSize(DimenRes.spot_size)
    private val iconHeight = iconWidth

    override fun onReset() {
        bitmap?.let {
            if (!it.isRecycled) {
                bitmap?.recycle()
                bitmap = null
            }
        }
    }

    /**
     * Makes the Spot either visible or invisible
     *
     * @param v 'true' or 'false'
     */
    fun setSpotVisible(v: Boolean) {
        if (null != imageView) {
            spotVisible = v
            imageView?.visibility = if (v) View.VISIBLE else View.GONE
        }
    }

    /**
     * Renders the given map view around the given position into the spot image.
     *
     * @param mapView the map view
     * @param spotX the x position of the spot
     * @param spotY the y position of the spot
     */
    fun draw(mapView: MapView, spotX: Int, spotY: Int) {
        imageView?.let {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888)
            }
            bitmap?.let {
                (mapView as TiledMapView).drawSnapshot(it, spotX, spotY, mapView.baseScale, rendererClasses)
                imageView?.setImageBitmap(bitmap)
            }
        }
    }

    fun setSpotView(spotView: ImageView) {
        imageView = spotView
    }
}
