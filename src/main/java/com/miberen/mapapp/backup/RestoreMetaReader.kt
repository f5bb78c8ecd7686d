/*
 * Scans a backup zip opened from a URI and builds a BackupMeta summary without extracting
 * anything. The JSON in the meta.inf entry fills name, version and count fields, and the presence
 * of each database entry or photo entry sets flags. read resets the activity's restore state
 * first, then walks every entry. On any exception it stores the exception in errorRef, logs it and
 * returns null.
 */
package com.miberen.mapapp.backup

import android.net.Uri
import app.util.ErrorLog
import com.miberen.mapapp.RestoreActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.zip.ZipInputStream
import model.BackupMeta

class RestoreMetaReader(
    private val activity: RestoreActivity,
    private val uri: Uri,
    private val errorRef: Ref.ObjectRef<Exception?>,
) {
    fun read(): BackupMeta? {
        RestoreActivity.resetRestoreState(activity, uri)
        val meta = BackupMeta()
        return try {
            ZipInputStream(activity.contentResolver.openInputStream(uri)).use { zipInputStream ->
                readEntries(zipInputStream, meta)
                meta
            }
        } catch (e: Exception) {
            // The caller sees only null from the return value, so errorRef is how it learns the
            // cause.
            errorRef.element = e
            ErrorLog.logExceptionWithTag(e)
            null
        }
    }

    private fun readEntries(zipInputStream: ZipInputStream, meta: BackupMeta) {
        while (true) {
            val entry = zipInputStream.nextEntry ?: break
            // Entries are matched by exact name, so the order they appear in the zip does not
            // matter.
            when (entry.name) {
                "meta.inf" -> {
                    val jsonStr = RestoreActivity.readMetaText(activity, zipInputStream)
                    // getString and getInt throw if a required key is missing, which aborts the
                    // whole read through the catch in read. Only the three database version keys
                    // are optional.
                    JSONObject(jsonStr).apply {
                        meta.appName = getString("app_name")
                        meta.pckg = getString("package")
                        meta.versionString = getString("version_string")
                        meta.versionCode = getInt("version_code")
                        meta.timestamp = getLong("timestamp")
                        meta.dbWaypointsVersion = intOrMinusOne("db_waypoints_version")
                        meta.dbTracksVersion = intOrMinusOne("db_tracks_version")
                        meta.dbRoutesVersion = intOrMinusOne("db_routes_version")
                        meta.countWaypoints = getInt("count_waypoints")
                        meta.countTracks = getInt("count_tracks")
                        meta.countRoutes = getInt("count_routes")
                    }
                }

                "waypoints.db" -> meta.hasWaypointsDb = true
                "tracks.db" -> meta.hasTracksDb = true
                "routes.db" -> meta.hasRoutesDb = true
                else -> {
                    // Every entry whose name contains wp_photos adds one to photoCount, including
                    // a directory entry such as wp_photos/.
                    if (entry.name.contains("wp_photos")) {
                        meta.hasPhotos = true
                        meta.photoCount++
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when the key is absent, so an older meta.inf without database versions still
     * parses.
     */
    private fun JSONObject.intOrMinusOne(key: String) =
        if (has(key)) getInt(key) else -1
}
