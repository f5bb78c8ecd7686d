/*
 * Shows a photo from a Uri in an ImageView, corrects it for EXIF rotation and saves a rendered
 * JPEG thumbnail so later loads can show that file instead. onCreateView inflates the layout,
 * wires the image and pick-button clicks and applies the rounded_corners and photo_uri arguments,
 * the latter through loadPhoto. loadPhoto either shows the cached thumbnail or loads the Uri with
 * Picasso. On success it reads EXIF, rotates the view and posts renderThumb, which draws the view
 * into a bitmap and writes it to the temp file. setImageScaleType turns the cache off and reloads.
 * Clicking the image passes the view, the Uri and the thumbnail file to the host's Callback.
 * imageView is lateinit, so onCreateView must have run before loadPhoto or setImageScaleType is
 * called.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.squareup.picasso.Callback as LoadCallback
import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.FileLoader
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewPhotoFragment : Fragment() {

    private var viewSwitcher: ViewSwitcher? = null
    private lateinit var imageView: ImageView
    private var infoText: TextView? = null

    /**
     * Set by loadPhoto as soon as a temp path exists, before the asynchronous load finishes, and
     * reused by setImageScaleType to reload.
     */
    private var photoUri: Uri? = null
    /**
     * Assigned only on a successful Picasso load when the Uri resolves to a file, so it can still
     * hold the previous photo's EXIF.
     */
    private var exif: ExifInterface? = null
    /**
     * Set on a cache hit or after a thumbnail is written, and handed to the host on an image
     * click.
     */
    private var thumbFile: File? = null
    /**
     * True until setImageScaleType is first called; after that every loadPhoto reloads from the
     * Uri and renders a new thumbnail.
     */
    private var useCache = true

    /**
     * Runs on the main thread because it draws the view, and sizes the bitmap to the view's
     * current width and height. The canvas is rotated about its centre by the EXIF angle, so the
     * saved JPEG carries the rotation that the view shows through its rotation property.
     * Compression and recycling move to IO, and thumbFile is set only after the write finishes.
     */
    private fun renderThumb(c: File) {
        val scope = CoroutineScope(Dispatchers.Main)

        scope.launch {
            val w = this@ViewPhotoFragment.imageView.width
            val h = this@ViewPhotoFragment.imageView.height
            val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bm)
            exif?.run {
                val rotation = FileLoader.rotationOf(this)
                if (rotation != 0.0f) {
                    canvas.rotate(rotation, w / 2.0f, h / 2.0f)
                }
            }

            this@ViewPhotoFragment.imageView.draw(canvas)
            withContext(Dispatchers.IO) {
                FileOutputStream(c).use { bm.compress(Bitmap.CompressFormat.JPEG, 79, it) }
                bm.recycle()
                thumbFile = c
            }
            infoText?.text = "Thumb rendered: ${c.absolutePath}"
        }
    }

    fun getPhotoUri(): Uri? {
        return photoUri
    }

    /**
     * FileLoader derives the temp path from the prefix and the Uri. If it returns null, nothing is
     * loaded and photoUri keeps its old value. Any exception is logged rather than thrown.
     */
    fun loadPhoto(uri: Uri) {
        this.imageView.visibility = View.VISIBLE

        try {
            val temp = FileLoader.tempFileFor(this.requireContext(), "wp_details_thumb_", uri)
            if (temp != null) {
                if (useCache && temp.exists()) {
                    // The cached file already has the rotation drawn in, so no view rotation is
                    // applied here.
                    Picasso.get().load(temp).into(this.imageView)
                    thumbFile = temp
                    infoText?.text = temp.absolutePath
                } else {
                    Picasso.get()
                        .load(uri)
                        .fit()
                        .into(this.imageView, object : LoadCallback {
                            override fun onSuccess() {
                                // Skipped when the fragment is no longer attached to a context.
                                context?.run {
                                    FileLoader.fileFromUri(this@run, uri)?.apply {
                                        exif = ExifInterface(this.absolutePath)
                                    }

                                    exif?.run {
                                        val rotation = FileLoader.rotationOf(this)
                                        if (rotation != 0.0f) {
                                            this@ViewPhotoFragment.imageView.rotation = rotation
                                        }
                                    }

                                    // Posting defers the render until the view has handled the new
                                    // image and rotation, so the size read in renderThumb is
                                    // current.
                                    this@ViewPhotoFragment.imageView.post {
                                        renderThumb(temp)
                                    }
                                }
                            }

                            override fun onError(e: Exception) {
                                Toast.makeText(
                                    context,
                                    ErrorTextResolver.resolve(e),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                }
                this.photoUri = uri
            }
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }
    }

    /**
     * A new scale type changes what the view draws, so the cached thumbnail would no longer match.
     * The cache is therefore turned off and the current Uri reloaded.
     */
    fun setImageScaleType(scaleType: ImageView.ScaleType) {
        useCache = false
        this.imageView.scaleType = scaleType
        this.photoUri?.apply {
            loadPhoto(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The request code matches the one onPickClicked passes to pickImage. Only the returned
        // bitmap is shown; photoUri and thumbFile are left unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 45345) {
            val extras = data?.extras
            if (extras != null) {
                val imageBitmap = extras.get("data") as Bitmap
                this.imageView.setImageBitmap(imageBitmap)

                this.imageView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_view_photo, container, false).apply {
            viewSwitcher = this.findViewById(R.id.view_switcher)
            this@ViewPhotoFragment.imageView = this.findViewById(R.id.imageView)
            this@ViewPhotoFragment.imageView.setOnClickListener { this@ViewPhotoFragment.onImageClicked(it) }

            this.findViewById<ImageButton>(R.id.pick_photo_btn)
                .setOnClickListener { this@ViewPhotoFragment.onPickClicked(it) }

            //fromArguments
            arguments?.run {
                // When rounded_corners is true, the rounded background plus clipToOutline clips
                // the image to that background's outline.
                if (this.containsKey("rounded_corners")) {
                    if (this.getBoolean("rounded_corners", false)) {
                        this@ViewPhotoFragment.imageView.background = ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.rounded_corners_bg
                        )
                        this@ViewPhotoFragment.imageView.clipToOutline = true
                    }
                }

                // A photo_uri argument starts loading straight away, and parse or load errors are
                // logged.
                if (containsKey("photo_uri")) {
                    this.getString("photo_uri").apply {
                        try {
                            loadPhoto(Uri.parse(this))
                        } catch (e: Exception) {
                            ErrorLog.logExceptionWithTag(e)
                            infoText?.text = e.message
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored when the hosting activity does not implement Callback.
     */
    private fun onImageClicked(view: View) {
        (activity as? Callback)?.onPhotoReady(this.imageView, this.photoUri, thumbFile)
    }

    private fun onPickClicked(view: View) {
        FileLoader.pickImage(this, 45345)
    }

    companion object

    /**
     * Callback implemented by the hosting Activity.
     */
    interface Callback {

        /**
         * uri and file can be null when no photo has been loaded or no thumbnail written yet.
         */
        fun onPhotoReady(imageView: ImageView, uri: Uri?, file: File?)
    }

}
