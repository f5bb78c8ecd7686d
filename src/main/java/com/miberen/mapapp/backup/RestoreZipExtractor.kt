/*
 * Streams a backup zip from a URI and writes the selected parts back onto the device. When its
 * flag is set, each of the three database entries replaces the app database of the same name.
 * Photo entries are copied into photoDir. Entries whose flag is off are skipped without being
 * read. extract returns true once the last entry is handled and false if any step throws.
 */
package com.miberen.mapapp.backup

import android.net.Uri
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackRepository
import app.bulkdownload.WaypointStore
import app.util.DbFileCleaner
import app.util.ErrorLog
import com.miberen.mapapp.RestoreActivity
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

class RestoreZipExtractor(
    private val activity: RestoreActivity,
    private val uri: Uri,
    private val restoreWaypoints: Boolean,
    private val restoreTracks: Boolean,
    private val restoreRoutes: Boolean,
    private val restorePhotos: Boolean,
    private val photoDir: File?,
) {
    /**
     * A failure midway returns false, but databases or photos already written before it stay
     * replaced.
     */
    fun extract(): Boolean {
        return try {
            ZipInputStream(activity.contentResolver.openInputStream(uri)).use { zipInputStream ->
                processEntries(zipInputStream)
            }
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
            false
        }
    }

    private fun processEntries(zipInputStream: ZipInputStream): Boolean {
        while (true) {
            val entry = zipInputStream.nextEntry ?: break
            when (entry.name) {
                "waypoints.db" -> {
                    if (restoreWaypoints) {
                        // The store is closed and its sidecar files removed before restoreDatabase
                        // writes the file from the current entry's bytes.
                        WaypointStore.closeDatabase()
                        val dbFile = activity.getDatabasePath("waypoints.db")
                        DbFileCleaner.deleteSidecarFiles(dbFile)
                        RestoreActivity.restoreDatabase(activity, zipInputStream, dbFile)
                    }
                }

                "tracks.db" -> {
                    if (restoreTracks) {
                        TrackRepository.closeDatabase()
                        val dbFile = activity.getDatabasePath("tracks.db")
                        DbFileCleaner.deleteSidecarFiles(dbFile)
                        RestoreActivity.restoreDatabase(activity, zipInputStream, dbFile)
                    }
                }

                "routes.db" -> {
                    if (restoreRoutes) {
                        RouteDatabase.closeDatabase()
                        val dbFile = activity.getDatabasePath("routes.db")
                        DbFileCleaner.deleteSidecarFiles(dbFile)
                        RestoreActivity.restoreDatabase(activity, zipInputStream, dbFile)
                    }
                }

                else -> {
                    if (restorePhotos && photoDir != null && entry.name.contains("wp_photos")) {
                        // strip the photo folder prefix including its separator
                        val relativePath = entry.name.substring(10)
                        val photoFile = File(photoDir, relativePath)
                        // only write files that resolve inside the photo directory
                        val photoDirPath = photoDir.canonicalPath.let { if (it.endsWith(File.separator)) it else it + File.separator }
                        if (photoFile.canonicalPath.startsWith(photoDirPath)) {
                            // Entries that resolve outside photoDir are skipped without any error.
                            FileOutputStream(photoFile).use { out -> zipInputStream.copyTo(out) }
                        }
                    }
                }
            }
        }
        // Reaching here means every entry was read without an exception.
        return true
    }
}
