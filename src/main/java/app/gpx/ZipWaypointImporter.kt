/*
 * Reads a zip in the layout ZipWaypointExporter writes. The "wp.atlwp" entry is parsed as a JSON
 * array into Waypoint objects, and other file entries whose base name appears among the waypoints'
 * photo names are copied flat into the cache directory. importInto forwards each waypoint that
 * readArchive returns to the recorder. Photo names are collected only when "wp.atlwp" is parsed,
 * so an asset is extracted only if its entry comes after that one in the archive.
 */
package app.gpx

import android.content.Context
import app.util.ErrorLog
import app.util.FileUtils
import geo.Waypoint
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ZipWaypointImporter : WaypointImporter() {

    @Throws(JSONException::class)
    private fun readPhotoPaths(wpJson: JSONObject): List<String>? {
        return if (wpJson.has("photoInfoPaths")) {
            val photos = wpJson.getJSONArray("photoInfoPaths")
            val list = ArrayList<String>()
            for (i in 0 until photos.length()) {
                list.add(photos.getString(i))
            }
            list
        } else null
    }

    /**
     * Keeps the text after the last '/', so "photos/ABCD.jpg" gives "ABCD.jpg", while a name
     * without '/' is returned unchanged.
     */
    private fun stripDirectory(path: String): String {
        val idx = path.lastIndexOf('/')
        return if (idx != -1) path.substring(idx + 1) else path
    }

    @Throws(IOException::class, JSONException::class)
    override fun importInto(ctx: Context, dCol: TrackRecorder, stream: InputStream?, callback: ImportCallback?) {
        if (stream != null) {
            for (wp in readArchive(ctx, stream)) {
                dCol.onWaypoint(wp)
            }
        }
    }

    /**
     * Read zip'd waypoint information and possible assets with it, return the read waypoints,
     * and extract the referenced assets into the cache directory.
     */
    @Throws(IOException::class, JSONException::class)
    fun readArchive(ctx: Context, inStream: InputStream): ArrayList<Waypoint> {
        val waypoints = ArrayList<Waypoint>()
        val assets = ArrayList<String>()
        val cacheDir = ctx.cacheDir
        val zipStream = ZipInputStream(inStream)
        zipStream.use {
            var entry = zipStream.nextEntry
            while (entry != null) {
                if (entry.name == "wp.atlwp") {
                    // Reading from the zip stream stops at the end of the current entry. The
                    // reader is not closed, because that would also close zipStream and end the
                    // loop's source.
                    val wpJsonArray = JSONArray(BufferedReader(InputStreamReader(zipStream)).readText())
                    val importResult = parseWaypoints(wpJsonArray)
                    waypoints.addAll(importResult.first)
                    assets.addAll(importResult.second)
                } else if (!entry.isDirectory) {
                    // rename directory to just filename of asset for photo path reference checks to work
                    // photos: photos/ABCD.jpg -> ABCD.jpg
                    val entryName = stripDirectory(entry.name)
                    // Matching is by base name only, so two entries with the same file name in
                    // different directories both match.
                    if (assets.contains(entryName)) {
                        ErrorLog.logMessage("AtloWaypointImporter: asset found: ${entry.name}")
                        // destination file (without any hierarchy paths, directly in cacheDir)
                        val destFile = File(cacheDir, entryName)
                        // security: check for directory traversal attempt
                        val canonicalPath = destFile.canonicalPath
                        val canonicalCacheDir = cacheDir.canonicalPath
                        // The file is written only when its canonical path begins with the cache
                        // directory's canonical path.
                        if (canonicalPath.startsWith(canonicalCacheDir)) {
                            FileUtils.mkdirsWithNoMedia(cacheDir, entryName, false)
                            // An existing file with that name is overwritten, and copyTo reads
                            // only to the end of the current entry.
                            FileOutputStream(destFile).use { fileStream ->
                                zipStream.copyTo(fileStream)
                            }
                        }
                    }
                }
                // Moving to the next entry also closes the current one.
                entry = zipStream.nextEntry
            }
        }
        return waypoints
    }

    @Throws(JSONException::class)
    fun parseWaypoints(wpJsonArray: JSONArray): Pair<List<Waypoint>, List<String>> {
        val waypoints = ArrayList<Waypoint>()
        val photoPaths = ArrayList<String>()
        for (i in 0 until wpJsonArray.length()) {
            val wpJson = wpJsonArray.getJSONObject(i)
            // name, lat, lon and timestamp are required; a missing one throws JSONException and
            // aborts the whole import. desc, alt, mapicon_id and zoom are optional.
            val name = wpJson.getString("name")
            val desc = if (wpJson.has("desc")) wpJson.getString("desc") else null
            val lat = wpJson.getDouble("lat")
            val lon = wpJson.getDouble("lon")
            val time = wpJson.getLong("timestamp")
            val hasAlt = wpJson.has("alt")
            val altitude = if (hasAlt) wpJson.getDouble("alt").toFloat() else 0f
            val hasIconId = wpJson.has("mapicon_id")
            val iconId = if (hasIconId) wpJson.getInt("mapicon_id") else 0
            // -1 marks an absent zoom, so a stored zoom of -1 also leaves order unset.
            val zoom = if (wpJson.has("zoom")) wpJson.getInt("zoom") else -1
            val wp = Waypoint(name, lat, lon, time)
            wp.description = desc
            if (hasAlt) wp.setAltitude(altitude)
            if (hasIconId) wp.rank = iconId
            if (zoom != -1) wp.order = zoom
            val paths = readPhotoPaths(wpJson)
            // Every photo name is queued for extraction, but only the first is stored on the
            // waypoint under "img_path".
            if (paths != null && paths.isNotEmpty()) {
                photoPaths.addAll(paths)
                // note: just collect the filenames, assumed as flat structure in archive, so full paths not needed actually
                wp.setProperty("img_path", paths.first())
            }
            waypoints.add(wp)
        }
        return Pair(waypoints, photoPaths)
    }
}
