/*
 * Shows a dialog that describes one file given by a URI: its type, taken from the extension, and a
 * display path, plus share and open actions where the export helper supports them. onCreate must
 * run first, because it fills uri and cachePath from the arguments that onCreateDialog then reads.
 * On Android 10 and later, a MediaStore query supplies the display name and relative path, and
 * also the extension when the URI path has none. Sharing first copies the file into the shared
 * directory on the IO dispatcher, then passes a share URI to the export helper on the main thread.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.util.ErrorLog
import app.util.FileUtils
import app.util.SharedFiles
import com.miberen.mapapp.FileExportUtils
import com.miberen.mapapp.R
import AppRes.CommonStrings
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileInfoDialog : DialogFragment() {

    private lateinit var uri: Uri
    /**
     * Optional local file path from the arguments; when set, it is used instead of uri.path for
     * the share check and the copy.
     */
    private var cachePath: String? = null

    /**
     * Formats as the relative path followed directly by the name, so relPath "Download/" and
     * displayName "track.gpx" print as "Download/track.gpx".
     */
    private class MediaPath(val displayName: String, private val relPath: String) {
        override fun toString(): String = "$relPath$displayName"
    }

    /**
     * Reads only the first row; returns null when the resolver gives no cursor or the cursor is
     * empty, and use closes the cursor in every case.
     */
    private fun queryDisplayInfo(uri: Uri): MediaPath? {
        val ctx = requireContext()
        return ctx.contentResolver.query(
            uri,
            arrayOf(
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH
            ),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                MediaPath(
                    cursor.getString(
                        cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    ),
                    cursor.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH).let { idx ->
                        if (idx >= 0) cursor.getString(idx) ?: "" else ""
                    }
                )
            } else {
                null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Whenever arguments exist, the URI under "furi" is required, while "cPath" is
            // optional and may be null.
            uri = it.getParcelable("furi") ?: throw IllegalStateException("no uri argument given !!")
            cachePath = it.getString("cPath")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alert = AlertDialog.Builder(context)
        val layoutInflater = LayoutInflater.from(activity)
        @SuppressLint("InflateParams")
        val rootView = layoutInflater.inflate(R.layout.dlg_file_info, null)

        // RELATIVE_PATH only exists from Android 10, so older versions skip the query and show the
        // raw URI path below.
        val mediaPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) queryDisplayInfo(uri) else null

        (FileUtils.getExtension(uri.path)
            ?: FileUtils.getExtension(mediaPath?.displayName))?.also { ext ->
                val tv1 = rootView.findViewById<TextView>(R.id.tv1)
                // Set only when an extension is found, first from the URI path and then from the
                // MediaStore name; otherwise the layout's own text stays.
                tv1.text = getString(R.string.fmt_ft_x, ext)
            }

        val tvDisplayInfo = rootView.findViewById<TextView>(R.id.tv_display_info)
        if (mediaPath != null) {
            tvDisplayInfo.text = mediaPath.toString()
        } else {
            tvDisplayInfo.text = uri.path
        }
        alert.setView(rootView)

        context?.let { ctx ->
            var buttonCount = 0
            // The cache path wins over uri.path; if both are null, no share button is added.
            val path = cachePath ?: uri.path
            if (path != null && FileExportUtils.canShareFile(ctx, path)) {
                alert.setPositiveButton(R.string.share) { _, _ ->
                    val sharedDir = SharedFiles.getSharedDir(ctx)
                    CoroutineScope(Dispatchers.Main).launch {
                        val shareFile = withContext(Dispatchers.IO) {
                            val pathFile = File(path)
                            // A file already in the shared directory is shared as is; any other
                            // file is copied there first, and if the copy throws, the error is
                            // logged and the original file is shared instead.
                            if (sharedDir != pathFile.parentFile) {
                                try {
                                    FileUtils.copyFileToDirectory(pathFile, sharedDir)
                                } catch (ioe: IOException) {
                                    ErrorLog.logException(ioe)
                                    pathFile
                                }
                            } else {
                                pathFile
                            }
                        }

                        // Runs back on the main dispatcher once the IO block has returned the file
                        // to share.
                        val finalUri = SharedFiles.getShareUri(ctx, shareFile)
                        FileExportUtils.shareFile(ctx, finalUri, ctx.getString(R.string.share))
                    }
                }
                buttonCount++
            }
            if (FileExportUtils.canViewUri(ctx, uri)) {
                alert.setNeutralButton(CommonStrings.open) { _, _ ->
                    FileExportUtils.openFile(ctx, uri)
                }
                buttonCount++
            }

            // A close button is added only when fewer than two actions were offered, so with both
            // share and open present, the dialog has no negative button.
            if (buttonCount < 2) {
                alert.setNegativeButton(R.string.close_cancel) { _, _ ->
                    dialog?.dismiss()
                }
            }
        }

        return alert.create()
    }

    companion object
}
