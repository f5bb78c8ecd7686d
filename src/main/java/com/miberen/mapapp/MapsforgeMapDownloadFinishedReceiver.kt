/*
 * Reacts to DownloadManager broadcasts. A finished download whose media type is application/map is
 * resolved to a local file and opened in AddLocalRenderedMapActivity as a mapsforge tile cache. A
 * click on the download notification opens the system downloads list. Failures on either path are
 * caught in onReceive, where they are logged or shown as a toast, so the broadcast never crashes.
 */
package com.miberen.mapapp

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

import com.miberen.mapapp.util.Logger
import app.util.FileUtils

import java.io.File

/**
 * Receiver for Android's DownloadManager about finished mapsforge map downloads
 */
class MapsforgeMapDownloadFinishedReceiver : BroadcastReceiver() {

    private fun handleDownloadComplete(context: Context, intent: Intent) {
        val dl = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A missing id yields -1, which matches no row, so the cursor is empty and nothing
        // happens.
        val downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

        val q = DownloadManager.Query()
        q.setFilterById(downloadID)
        val c = dl.query(q)

        // use closes the cursor on every exit, including the early return.
        c?.use { c ->
            if (!c.moveToFirst()) {
                return
            }

            val mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
            // handle downloads of maps only
            if ("application/map" == mediaType) {
                var localFileName: String? = null
                val uri = dl.getUriForDownloadedFile(downloadID)

                // Before KitKat the uri path is used directly as the file path. From KitKat on,
                // FileUtils resolves the uri, and a null uri throws, which onReceive catches
                // and logs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    val path = uri?.path
                    if (path != null) {
                        localFileName = File(path).absolutePath
                    }
                } else {
                    localFileName = FileUtils.getFilePath(context, uri!!)
                }

                Logger.info("localFileName: $localFileName")

                if (localFileName != null) {
                    val f = File(localFileName)
                    // Only a file that exists on disk is handed on.
                    if (f.exists()) {
                        val nuI = Intent(context, AddLocalRenderedMapActivity::class.java)
                        nuI.putExtra("tc_classname", "com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo")
                        nuI.putExtra("fpath", f.absolutePath)
                        // A receiver context is not an activity, so the new activity needs its own
                        // task.
                        nuI.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(nuI)
                    }
                } else {
                    Logger.error("Unable to get the local path!!!")
                }
            }
        }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action
        if (action != null) {
            when (action) {
                DownloadManager.ACTION_DOWNLOAD_COMPLETE -> try {
                    handleDownloadComplete(ctx, intent)
                } catch (e: Exception) {
                    Logger.logException(e)
                }
                DownloadManager.ACTION_NOTIFICATION_CLICKED -> try {
                    ctx.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
                } catch (e: Exception) {
                    Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
