/*
 * Shows one image in a ScalableImageView, taken from launch extras (a url under "bmp_url" or a
 * drawable resource id under "drawableResId") and then from a Drawable held in the companion
 * object. The companion's fullscreen flag decides the window setup before the layout is inflated.
 * A "title" extra sets the action bar title.
 */
package com.miberen.mapapp.dlg

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.miberen.mapapp.BaseLayoutActivity
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ui.ScalableImageView

/**
 * Display an image using a scalable image view.
 *
 * Shows a [Drawable] held in the companion object, a drawable resource
 * or an image loaded from a url.
 */
class ImageScaleActivity : BaseLayoutActivity() {

    private lateinit var imgScaleView: ScalableImageView

    companion object {

        private var fullscreen: Boolean = false
        private var cachedDrawable: Drawable? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The title and fullscreen window features are requested before setContentView, because
        // window features can't be requested once content has been added.
        if (fullscreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar?.hide()
        }

        super.onCreate(savedInstanceState)

        setContentView(ResourceIdBlockA.activity_image_scale)

        imgScaleView = findViewById(ResourceIds.img_scale_view)

        val bIn = intent.extras
        if (bIn != null) {
            if (bIn.containsKey("title")) {
                supportActionBar?.setTitle(bIn.getString("title"))
            }

            if (bIn.containsKey("bmp_url")) {
                val url = bIn.getString("bmp_url")!!
                imgScaleView.setImageURL(url)
            }

            if (bIn.containsKey("drawableResId")) {
                val drawable = ContextCompat.getDrawable(this, bIn.getInt("drawableResId", -1))
                imgScaleView.setImageDrawable(drawable)
            }
        }

        // Applied after the extras, so a non-null cached drawable replaces any url or resource
        // image. Being in the companion, it is shared by every instance of this activity.
        if (cachedDrawable != null) {
            imgScaleView.setImageDrawable(cachedDrawable)
        }
    }
}
