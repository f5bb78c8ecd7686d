/*
 * Packs waypoints into a zip archive. A JSON array of all waypoints goes in the entry "wp.atlwp",
 * followed by each existing photo file under "photos/". export builds the JSON first and then
 * streams every entry through writeEntry, while writeFile opens a file for it. waypointToJson
 * defines the per-waypoint fields, and waypointsToJson wraps the same array in an object under
 * "waypoints".
 */
package app.gpx

import android.content.Context
import app.util.ErrorLog
import geo.Waypoint
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ZipWaypointExporter : FileExporter<Waypoint>() {

    /**
     * The file is opened before writeEntry runs. A FileNotFoundException passes through export,
     * which catches only JSONException, to its caller.
     */
    @Throws(FileNotFoundException::class)
    private fun writeFile(out: ZipOutputStream, file: File, method: Int, dir: String?) {
        // zip the file
        val length = file.length()
        val inputS: InputStream = FileInputStream(file)
        inputS.use { inStream ->
            writeEntry(out, inStream, file.name, method, dir, length)
        }
    }

    /**
     * With dir "photos" and name "a.jpg" the entry path is "photos/a.jpg", and without dir it is
     * just the name. The input stream is closed after copying, and closeEntry runs before the next
     * putNextEntry.
     */
    private fun writeEntry(out: ZipOutputStream, inStream: InputStream, name: String, @Suppress("UNUSED_PARAMETER") method: Int, dir: String? = null, @Suppress("UNUSED_PARAMETER") size: Long = -1L) {
        val entryPath = if (dir != null) "$dir/$name" else name
        out.putNextEntry(ZipEntry(entryPath))
        inStream.use { it.copyTo(out) }
        out.closeEntry()
    }

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, format: String?): File? {
        try {
            // The JSON is built before outFile is opened, so a JSONException leaves the file
            // untouched and export returns null.
            val wpJsonArray = JSONArray()
            for (wp in items) {
                wpJsonArray.put(waypointToJson(wp))
            }
            val out = ZipOutputStream(FileOutputStream(outFile))
            out.use { out2 ->
                // write json data to zip
                writeEntry(out2, ByteArrayInputStream(wpJsonArray.toString().toByteArray(charset("UTF-8"))), "wp.atlwp", ZipEntry.DEFLATED)
                for (wp in items) {
                    // Photos follow the JSON entry, one per waypoint whose file exists. A missing
                    // file is skipped here and also left out of waypointToJson, so the names in
                    // the JSON match the archive.
                    if (wp.hasProperty("wp_photo_file")) {
                        val photoFile = wp.getProperty("wp_photo_file") as File?
                        if (photoFile != null && photoFile.exists()) {
                            // write photo
                            writeFile(out2, photoFile, ZipEntry.STORED, "photos")
                        }
                    }
                }
            }
            return outFile
        } catch (err: JSONException) {
            ErrorLog.logException(err)
            return null
        }
    }

    @Throws(JSONException::class)
    fun waypointToJson(waypoint: Waypoint): JSONObject {
        val wpJson = JSONObject()
        wpJson.put("name", waypoint.title)
        wpJson.put("desc", waypoint.description)
        wpJson.put("mapicon_id", waypoint.rank)
        wpJson.put("zoom", waypoint.order)
        // "alt" is present only when the waypoint has altitude, and the importer uses the key's
        // presence to decide whether to set it.
        if (waypoint.hasAltitude()) wpJson.put("alt", waypoint.altitude)
        wpJson.put("lat", waypoint.location.latitude)
        wpJson.put("lon", waypoint.location.longitude)
        // Stored as a long, which the importer reads back with getLong.
        wpJson.put("timestamp", waypoint.location.time)
        if (waypoint.hasProperty("wp_photo_file")) {
            val photoFile = waypoint.getProperty("wp_photo_file") as File?
            if (photoFile != null && photoFile.exists()) {
                val photoJsonArray = JSONArray()
                // Only the bare file name is stored. It matches the photo's entry name once the
                // importer strips the "photos/" directory.
                photoJsonArray.put(photoFile.name)
                wpJson.put("photoInfoPaths", photoJsonArray)
            }
        }
        return wpJson
    }

    fun waypointsToJson(wps: List<Waypoint>): JSONObject {
        val wpJsonArray = JSONArray()
        for (wp in wps) {
            wpJsonArray.put(waypointToJson(wp))
        }
        val wpListJson = JSONObject()
        wpListJson.put("waypoints", wpJsonArray)
        return wpListJson
    }
}
