/*
 * Packs a KML document, and optionally waypoint photos, into a KMZ zip. export first renders the
 * items to a temporary doc.kml in the cache directory, choosing the writer by the first item's
 * type. It then zips that file at the archive root, adds photos under files/, and deletes the
 * temporary file.
 */
package app.gpx

import android.content.Context
import geo.Track
import geo.Waypoint
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Exporter of KMZ files (Google Earth).
 */
class KmzExporter(ctx: Context, private val includePhotos: Boolean) : FileExporter<Any?>() {

    /**
     * Created once with the constructor's context and reused for every export whose first item is
     * not a Track.
     */
    private val kmlWriter: KmlWaypointWriter = KmlWaypointWriter(ctx)

    /**
     * Helper method to add an entry to a given Zip output stream.
     */
    private fun addZipEntry(zos: ZipOutputStream, file: File, path: String? = null) {
        // The entry name is the bare file name, or path/name when a folder is given; the input
        // stream closes even if copying fails.
        FileInputStream(file).use { fis ->
            val name = if (path == null) file.name else "$path/${file.name}"

            val ze = ZipEntry(name)
            zos.putNextEntry(ze)
            fis.copyTo(zos)
            zos.closeEntry()
        }
    }

    override fun export(ctx: Context, outFile: File, items: List<Any?>, outputName: String?): File {
        // Fixed name in the cache directory, so any earlier doc.kml there is overwritten.
        val tmpKmlFile = File(ctx.cacheDir, "doc.kml")

        /* Write the KML document to a temporary file in the cache folder. */
        if (items.firstOrNull() is Track) GpxExporter11Kml().export(ctx, tmpKmlFile, items, outputName)
        else kmlWriter.export(ctx, tmpKmlFile, items, outputName)

        ZipOutputStream(FileOutputStream(outFile)).use { zos ->
            addZipEntry(zos, tmpKmlFile)

            // Only Waypoint items whose wp_photo_file property holds an existing File are added;
            // all other items are skipped.
            if (includePhotos) {
                for (item in items) {
                    val wp = item as? Waypoint ?: continue
                    if (wp.hasProperty("wp_photo_file")) {
                        val photoFile = wp.getProperty("wp_photo_file") as File?
                        photoFile?.also {
                            if (it.exists()) addZipEntry(zos, it, "files")
                        }
                    }
                }
            }
        }
        // Runs only when zipping succeeds; an exception leaves doc.kml in the cache.
        tmpKmlFile.delete()
        return outFile
    }
}
