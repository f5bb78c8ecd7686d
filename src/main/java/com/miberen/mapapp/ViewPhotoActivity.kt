/*
 * Shows one photo full screen. onCreate reads the intent extras for a thumbnail path, a photo URI
 * and a title, reads EXIF data from the file behind the URI, then starts a Picasso load of the
 * full image. The shared "view:image" view stays visible until that load succeeds, and then a 300
 * ms animation fades the scalable view in and the transition view out. The menu offers open-with
 * and share for the stored URI. Going Up through supportFinishAfterTransition hides the scalable
 * view and restores the transition view for the exit animation.
 */
package com.miberen.mapapp

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.exifinterface.media.ExifInterface
import com.squareup.picasso.Callback
import app.ui.ConfirmDialog
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.FileLoader
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.ui.ScalableImageView
import com.squareup.picasso.Picasso
import java.io.File

class ViewPhotoActivity : AppCompatActivity(), ScalableImageView.OnScaleChangedListener {

    private lateinit var imageView: ScalableImageView
    private lateinit var imageViewTransition: ImageView
    private lateinit var toolbar: Toolbar

    private var photoUri: Uri? = null
    /**
     * Set only when the extra path names an existing file, otherwise it stays null.
     */
    private var thumbFile: File? = null
    /**
     * Stays null when the URI cannot be resolved to a file, and loadImage passes it to
     * getExifRotation as it is.
     */
    private var exifInterface: ExifInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_view_photo)

        EdgeToEdge2.apply {
            if (isEdgeToEdgeSupported()) {
                // Insets are applied and edge-to-edge is enabled only when EdgeToEdge2 reports
                // support.
                applyInsets(findViewById<ViewGroup>(android.R.id.content)!!)
                this@ViewPhotoActivity.enableEdgeToEdge()
            }
        }

        imageView = findViewById(R.id.image_view)
        imageViewTransition = findViewById(R.id.image_view_transition)
        // This view carries the shared-element name and stays on screen until the full image has
        // loaded.
        ViewCompat.setTransitionName(imageViewTransition, "view:image")

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        intent.extras?.let { extras ->
            if (extras.containsKey("thumb_fpath")) {
                extras.getString("thumb_fpath")?.let { fpath ->
                    File(fpath).takeIf { it.exists() }?.apply {
                        thumbFile = this
                    }
                }
            }
            if (extras.containsKey("photo_uri")) {
                val uri: Uri? = Uri.parse(extras.getString("photo_uri"))
                uri?.let {
                    // EXIF is read before loadFullSizeImage because loadImage uses exifInterface
                    // to rotate the view.
                    FileLoader.getFileFromUri(this@ViewPhotoActivity, it)?.let { file ->
                        exifInterface = ExifInterface(file.absolutePath)
                    }
                    loadFullSizeImage(it)
                }
                // Stored even if loading was skipped, and it decides whether the open-with item is
                // shown and whether open and share do anything.
                photoUri = uri
            }
            if (extras.containsKey("title")) {
                supportActionBar?.title = extras.getString("title")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 and 2 here must match the branches in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.openWith).apply {
            setIcon(R.drawable.ic_menu_opentourphoto)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.share).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                supportFinishAfterTransition()
                true
            }

            1 -> {
                photoUri?.let {
                    FileLoader.openImage(this, it)
                }
                true
            }

            2 -> {
                // A failure while sharing is logged and the item still counts as handled.
                try {
                    photoUri?.let { uri ->
                        FileLoader.shareImage(this, uri)
                    }
                } catch (e: Exception) {
                    ErrorLog.logExceptionWithTag(e)
                }
                true
            }

            3 -> {
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", "ExifData")
                        putString("msg", FileLoader.getExifDataText(this@ViewPhotoActivity, exifInterface!!))
                        putBoolean("bt.neg.visible", false)
                    }
                }.also {
                    DialogHelper.showDialogFragment(supportFragmentManager, it)
                }
                true
            }

            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(1)?.apply {
            // Open-with is hidden while there is no photo URI.
            isVisible = null != photoUri
        }
        return true
    }

    override fun onScaleChanged(deltaScale: Float) {
    }

    override fun supportFinishAfterTransition() {
        // The loaded image is hidden and the transition view is set back to full opacity, whatever
        // point the fade had reached, so the exit transition animates a visible view.
        imageView.visibility = View.GONE
        imageViewTransition.alpha = 1f
        super.supportFinishAfterTransition()
    }

    private fun loadImage(uri: Uri) {
        // load the full-blown image from the given uri
        Picasso.get()
            .load(uri)
            .fit()
            .centerInside().apply {

            val lCallback = object : Callback {
                override fun onSuccess() {
                    // cross-fade from the transition image to the loaded image
                    ValueAnimator.ofFloat(0f, 1f).apply {
                        repeatCount = 0
                        interpolator = AccelerateDecelerateInterpolator()
                        duration = 300
                        addUpdateListener {
                            val value = it.animatedValue as Float
                            imageView.alpha = value
                            imageViewTransition.alpha = 1f - value
                        }
                    }.start()

                }

                // On error the transition view simply stays visible.
                override fun onError(e: Exception?) {
                }
            }

            // into starts an asynchronous load, so the rotation below is set without waiting for
            // the image.
            into(imageView, lCallback)

            // rotate it to the target rotation
            val rot = FileLoader.getExifRotation(exifInterface)
            // A rotation of 0 leaves the view unchanged, while a value such as 90 turns the whole
            // view.
            if (rot != 0f) {
                imageView.rotation = rot
            }
        }
    }


    /**
     * Delegates to loadImage, then logs that the load was started.
     */
    private fun loadFullSizeImage(uri: Uri) {
        loadImage(uri)
        ErrorLog.logMessage("loadFullSizeImage()")
    }

    companion object
}
