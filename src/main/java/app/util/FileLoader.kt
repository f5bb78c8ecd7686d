package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.exifinterface.media.ExifInterface
import app.AppRes
import com.miberen.mapapp.ResourceIdBlockE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

class FileLoader {

    internal suspend fun loadUri(context: Context, callback: FileLoadCallback, uri: Uri, readOnly: Boolean) {
        var hasLoadError: Exception? = null

        val content = withContext(Dispatchers.IO) {
            loadUriInto(uri, context, readOnly) { hasLoadError = it }
        }

        callback.onLoaded(content, hasLoadError?.let { it.message ?: context.getString(AppRes.CommonStrings.generic_error) })
    }

    /** Receives the result of a photo import: the content uri and the stored file, or an error text. */
    interface FileLoadCallback {
        fun onFinish(result: Pair<Uri, File>?, errorMsg: String?)

        fun onLoaded(result: Pair<Uri, File>?, errorMsg: String?) = onFinish(result, errorMsg)
    }

    /**
     * Photo and thumbnail files of the app: photos of waypoints live in `files/photos`, thumbnails
     * and temporary images in `cache/thumbs`; content uris come from the app's file provider.
     */
    companion object {

        private const val PHOTO_DIR = "photos"
        private const val THUMB_DIR = "thumbs"

        /** Labels of the image scale types offered for the photo view, in [scaleTypeFor] order. */
        private val scaleTypeLabels = arrayOf("Fit center", "Center crop", "Center inside", "Fit XY")
        private val scaleTypes = arrayOf(
            ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.FIT_XY
        )

        @JvmStatic
        fun getPhotosDir(ctx: Context): File = File(ctx.filesDir, PHOTO_DIR).apply { mkdirs() }

        @JvmStatic
        fun getPhotoDir(ctx: Context): File = getPhotosDir(ctx)

        @JvmStatic
        fun getThumbDir(ctx: Context): File = File(ctx.cacheDir, THUMB_DIR).apply { mkdirs() }

        @JvmStatic
        fun getCacheDir(ctx: Context): File = ctx.cacheDir

        /** The file [prefix] + [name] in the thumbnail directory. */
        @JvmStatic
        fun getPrefixedFile(ctx: Context, prefix: String, name: String): File = File(getThumbDir(ctx), prefix + name)

        @JvmStatic
        fun getCacheFile(ctx: Context, prefix: String, name: String): File = getPrefixedFile(ctx, prefix, name)

        /** The file [prefix] + [suffix] in the cache directory. */
        @JvmStatic
        fun getTempFile(ctx: Context, prefix: String, suffix: String): File = File(getCacheDir(ctx), prefix + suffix)

        /** A thumbnail file for the image behind [uri] (null if the uri has no path). */
        @JvmStatic
        fun tempFileFor(ctx: Context, prefix: String, uri: Uri): File? {
            val name = uri.lastPathSegment ?: return null
            return getPrefixedFile(ctx, prefix, name.substringAfterLast('/'))
        }

        /** The content uri of [file] through the app's file provider. */
        @JvmStatic
        fun getContentUri(ctx: Context, file: File): Uri =
            FileProvider.getUriForFile(ctx, ctx.getString(ResourceIdBlockE.fileProviderAuthority) + ".SharedFilesProvider", file)

        @JvmStatic
        fun uriFor(ctx: Context, file: File): Uri = getContentUri(ctx, file)

        /** The local file of [uri]: the path of a file uri, or the photo of that name for a provider uri. */
        @JvmStatic
        fun getFileFromUri(ctx: Context, uri: Uri): File? {
            if ("file" == uri.scheme) return uri.path?.let { File(it) }
            val name = uri.lastPathSegment?.substringAfterLast('/') ?: return null
            return File(getPhotosDir(ctx), name).takeIf { it.exists() }
        }

        @JvmStatic
        fun fileFromUri(ctx: Context, uri: Uri): File? = getFileFromUri(ctx, uri)

        /**
         * Copies the image behind [uri] into the photos directory (when [storeFile], else into the
         * cache) and reports (content uri, file) to [callback] on the main thread.
         */
        @JvmStatic
        @JvmOverloads
        fun importPhoto(ctx: Context, uri: Uri, callback: FileLoadCallback, storeFile: Boolean = true) {
            val appCtx = ctx.applicationContext
            CoroutineScope(Dispatchers.Main).launch {
                var error: Exception? = null
                val result = withContext(Dispatchers.IO) {
                    loadUriInto(uri, appCtx, !storeFile) { error = it }
                }
                callback.onFinish(result, error?.let { it.message ?: appCtx.getString(AppRes.CommonStrings.generic_error) })
            }
        }

        @JvmStatic
        @JvmOverloads
        fun loadUri(ctx: Context, uri: Uri, callback: FileLoadCallback, storeFile: Boolean = true) =
            importPhoto(ctx, uri, callback, storeFile)

        @JvmStatic
        @JvmOverloads
        fun load(context: Context, uri: Uri, callback: FileLoadCallback, storeFile: Boolean = true) =
            importPhoto(context, uri, callback, storeFile)

        /** Copies [uri] to a new file and returns (content uri, file); null and [onError] on failure. */
        internal fun loadUriInto(uri: Uri, ctx: Context, readOnly: Boolean, onError: (Exception) -> Unit): Pair<Uri, File>? {
            return try {
                val name = FileUtils.getDisplayName(ctx, uri)?.let { FileUtils.sanitizeFileName(it) }
                    ?: "photo_${System.currentTimeMillis()}.jpg"
                val dir = if (readOnly) getThumbDir(ctx) else getPhotosDir(ctx)
                var target = File(dir, name)
                if (target.exists()) target = File(dir, "${System.currentTimeMillis()}_$name")
                val input = ctx.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Cannot read $uri")
                FileUtils.writeStreamToFile(input, target)
                Pair(getContentUri(ctx, target), target)
            } catch (e: Exception) {
                ErrorLog.logException(e)
                onError(e)
                null
            }
        }

        /**
         * A thumbnail of [file] at most [size] pixels wide, read from the cached thumbnail file
         * ([prefix] + file name) or made and cached; null if the image cannot be read.
         */
        @JvmStatic
        fun createThumbnail(ctx: Context, file: File, prefix: String, size: Int): Bitmap? {
            val thumbFile = getPrefixedFile(ctx, prefix, file.name)
            if (thumbFile.exists() && thumbFile.lastModified() >= file.lastModified()) {
                BitmapFactory.decodeFile(thumbFile.absolutePath)?.let { return it }
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
            val decoded = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null
            val scale = size.toFloat() / maxOf(decoded.width, decoded.height)
            val thumb = if (scale < 1f) {
                Bitmap.createScaledBitmap(decoded, maxOf(1, (decoded.width * scale).toInt()), maxOf(1, (decoded.height * scale).toInt()), true)
            } else decoded
            try {
                FileOutputStream(thumbFile).use { thumb.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }
            return thumb
        }

        /** Makes the thumbnail off the main thread and hands it to [callback] on the main thread. */
        @JvmStatic
        fun createThumbnail(ctx: Context, file: File, prefix: String, size: Int, callback: (Bitmap?) -> Unit) {
            val appCtx = ctx.applicationContext
            CoroutineScope(Dispatchers.Main).launch {
                val bm = withContext(Dispatchers.IO) { createThumbnail(appCtx, file, prefix, size) }
                callback(bm)
            }
        }

        @JvmStatic
        fun loadThumbnail(context: Context, file: File, filePrefix: String, targetSize: Int, callback: (Bitmap?) -> Unit) =
            createThumbnail(context, file, filePrefix, targetSize, callback)

        /** Clockwise rotation in degrees that the EXIF orientation of an image asks for. */
        @JvmStatic
        fun getExifRotation(exif: ExifInterface?): Float {
            return when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }

        @JvmStatic
        fun rotationOf(exif: ExifInterface?): Float = getExifRotation(exif)

        /** Date, camera, size and position of an image, one per line, from its EXIF data. */
        @JvmStatic
        fun getExifDataText(ctx: Context, exif: ExifInterface): String {
            val sb = StringBuilder()
            fun line(label: String, tag: String) {
                exif.getAttribute(tag)?.takeIf { it.isNotBlank() }?.let { sb.append(label).append(": ").append(it).append('\n') }
            }
            line("Date", ExifInterface.TAG_DATETIME)
            line("Make", ExifInterface.TAG_MAKE)
            line("Model", ExifInterface.TAG_MODEL)
            line("Width", ExifInterface.TAG_IMAGE_WIDTH)
            line("Height", ExifInterface.TAG_IMAGE_LENGTH)
            exif.latLong?.let { sb.append("Position: ").append(it[0]).append(", ").append(it[1]).append('\n') }
            return sb.toString().trimEnd()
        }

        private fun startViewer(ctx: Context, intent: Intent) {
            try {
                ctx.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ErrorLog.logException(e)
                Toast.makeText(ctx, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
            }
        }

        /** Opens [uri] in an image viewer app. */
        @JvmStatic
        fun open(ctx: Context, uri: Uri) {
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startViewer(ctx, intent)
        }

        @JvmStatic
        fun openImage(ctx: Context, uri: Uri) = open(ctx, uri)

        @JvmStatic
        fun viewPhoto(ctx: Context, uri: Uri) = open(ctx, uri)

        /** Shares the image [uri] with another app. */
        @JvmStatic
        fun shareImage(ctx: Context, uri: Uri) {
            val intent = Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startViewer(ctx, Intent.createChooser(intent, null))
        }

        @JvmStatic
        fun shareFile(ctx: Context, uri: Uri) = shareImage(ctx, uri)

        /** Lets the camera app take a picture; the result (extra "data", a Bitmap) goes to [fragment]. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun pickImage(fragment: Fragment, requestCode: Int) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            try {
                fragment.startActivityForResult(intent, requestCode)
            } catch (e: ActivityNotFoundException) {
                ErrorLog.logException(e)
                fragment.context?.let { Toast.makeText(it, e.message ?: e.toString(), Toast.LENGTH_SHORT).show() }
            }
        }

        /** The choices of the photo scale dialog (see [scaleTypeFor]). */
        @JvmStatic
        fun supportedMimeTypes(): Array<String> = scaleTypeLabels.copyOf()

        /** The image scale type of choice [index] of [supportedMimeTypes]. */
        @JvmStatic
        fun scaleTypeFor(index: Int): ImageView.ScaleType = scaleTypes.getOrElse(index) { ImageView.ScaleType.FIT_CENTER }
    }
}
