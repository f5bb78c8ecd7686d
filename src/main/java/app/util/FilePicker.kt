/*
 * Starts a file pick through either a custom browse activity or the system document picker, and
 * handles what comes back. pickFile must run first: it saves the request code, options and target
 * directory in fields that the two result callbacks read later. onRequestPermissionsResult replays
 * pickFile with those saved values once storage access is granted. onActivityResult accepts only
 * the saved request code, then either turns the returned uri into a file or copies its content
 * into the target directory on the IO dispatcher and reports back on the main thread.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.miberen.mapapp.util.FileBrowseActivity
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper class for the file picking stuff
 */
class FilePicker {

    /**
     * Matched against the code passed to both result callbacks; it stays 0 until pickFile runs.
     */
    private var requestCode = 0

    private var pickOptions: PickOptions? = null

    private var targetDir: File? = null

    /**
     * True only when the system document picker was started with a non-null target directory; each
     * pickFile call resets it to false.
     */
    private var copyContent = false

    class PickOptions {
        var showBrowser: Boolean = false
        var startPath: String? = null
        var title: String? = null
        var extensions: Array<String>? = null
        var hintText: String? = null
    }

    class PickResult(var file: File? = null, var error: Exception? = null)

    /**
     * Copies under targetDir after a canonical-path check. For example, the name "../x" with
     * targetDir /data/files resolves to /data/x, fails the check and comes back as
     * PickResult(error = ...). The check is skipped when targetDir is null.
     */
    private suspend fun copyToFile(input: InputStream, name: String): PickResult {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                val file = File(targetDir, name)
                targetDir?.let { base ->
                    val basePath = base.canonicalPath
                    val filePath = file.canonicalPath
                    // Appending a separator makes a sibling such as /data/files2 fail the prefix
                    // test, while a root of "/" still matches.
                    if (!filePath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)) {
                        throw IllegalArgumentException("Invalid file name: $name")
                    }
                }
                FileUtils.writeStreamToFile(input, file)

                PickResult(file)
            } catch (e: Exception) {
                ErrorLog.logException(e)
                PickResult(error = e)
            }
        }
    }

    /**
     * To be called from within an activity's 'onActivityResult' method.
     */
    fun onActivityResult(ctx: Context, reqCode: Int, resultCode: Int, data: Intent?, cb: (PickResult?) -> Unit) {
        // A cancelled result or a missing intent yields null before the request code is checked.
        // If the request code differs, cb is not called at all.
        if (resultCode != Activity.RESULT_OK || data == null) {
            cb(null)
            return
        }

        if (reqCode == requestCode) {
            val uri = data.data
            if (uri == null) {
                cb(null)
                return
            }

            if (!copyContent) {
                cb(PickResult(FileUtils.uriToFile(uri)))
            } else {
                val fileName = FileUtils.getDisplayName(ctx, uri) ?: run {
                    cb(null)
                    return
                }

                Toast.makeText(ctx, fileName, Toast.LENGTH_SHORT).show()

                val scope = CoroutineScope(Dispatchers.Main)
                // The stream is opened on the main thread; use closes it once the copy ends or
                // fails.
                val stream = ctx.contentResolver.openInputStream(uri) ?: run {
                    cb(null)
                    return
                }

                scope.launch {
                    // copyToFile moves to the IO dispatcher itself, so this launch does not block
                    // the main thread.
                    val result = stream.use { copyToFile(it, fileName) };

                    withContext(Dispatchers.Main) {
                        cb(result)
                    }
                }
            }
        }
    }

    fun onRequestPermissionsResult(activity: Activity, reqCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isEmpty()) return

        // Only the first grant result is checked. The replay resets copyContent and checks the
        // permission again.
        if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (requestCode == reqCode)) {
            pickFile(activity, requestCode, pickOptions, targetDir)
        }
    }

    /**
     * Creates an Intent to get a file.
     * If no custom file picker should be used, the Android built in file picker will be called.
     *
     * @param activity The parent Activity
     * @param requestCode Request code for inter process communication
     * @param pickOptions Additional pick options for a custom file picker
     * @param targetDir Target dir to copy picked content into after successful pick
     */
    fun pickFile(activity: Activity, requestCode: Int, pickOptions: PickOptions? = null, targetDir: File? = null) {
        val context = activity.applicationContext

        this.targetDir = targetDir
        this.requestCode = requestCode
        this.pickOptions = pickOptions
        this.copyContent = false

        // Below Q, storage access is asked for with the same request code, so
        // onRequestPermissionsResult can match it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
            return
        }

        // && binds tighter than ||, so the browse activity is used below Q even when pickOptions
        // is null or showBrowser is false.
        if (pickOptions != null && pickOptions.showBrowser || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val i = Intent(context, FileBrowseActivity::class.java).apply {
                this.action = "de.miberen.tilemapview.util.PICK_FILE"
            }

            pickOptions?.let {
                // A null startPath falls back to the app's external files directory, which is
                // passed as a File rather than a String.
                i.putExtra("start.dir", (it.startPath ?: context.getExternalFilesDir(null)))

                it.title?.apply { i.putExtra("com.miberen.filebrowser.TITLETEXT", this) }
                it.extensions?.apply {
                    i.putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", this)
                    i.putExtra("de.miberen.tilemapview.util.HINTTEXT", TextUtils2.joinWith(this))
                }
            }

            activity.startActivityForResult(i, requestCode)
        } else {
            // Content is copied only when a target directory was given. Otherwise onActivityResult
            // converts the uri directly.
            this.copyContent = this.targetDir != null

            try {
                val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    this.addCategory(Intent.CATEGORY_OPENABLE)
                    this.type = "*/*"
                }
                activity.startActivityForResult(i, requestCode)
            } catch (e: Exception) {
                ErrorLog.logException(e)

                Toast.makeText(activity, "No file explorer installed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /**
         * Uses no instance state, so its result does not pass through onActivityResult's
         * request-code check. It returns true once the start call returns, and exceptions from
         * that call are not caught here.
         */
        fun openDocument(activity: Activity, requestCode: Int, mimeType: String = "*/*", title: String? = null): Boolean {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = mimeType
            title?.apply { i.putExtra(Intent.EXTRA_TITLE, this) }

            activity.startActivityForResult(i, requestCode)
            title?.apply {
                Toast.makeText(activity, this, Toast.LENGTH_LONG).show()
            }

            return true
        }
    }
}
