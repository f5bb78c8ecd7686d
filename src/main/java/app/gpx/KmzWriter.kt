/*
 * Zips the KML that KmlWriter produces into one doc.kml entry, writing it through a UTF-8 writer
 * straight into the zip stream.
 */
package app.gpx

import android.content.Context
import geo.RouteResult
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes routes as a KMZ file: the KML document of [KmlWriter] zipped as doc.kml.
 */
class KmzWriter : FileExporter<RouteResult>() {

    override fun export(ctx: Context, outFile: File, items: List<RouteResult>, name: String?): File {
        ZipOutputStream(FileOutputStream(outFile)).use { zos ->
            zos.putNextEntry(ZipEntry("doc.kml"))
            val writer = OutputStreamWriter(zos, Charsets.UTF_8)
            KmlWriter().writeKml(writer, items, name ?: outFile.name)
            // The flush must come before closeEntry, since text still buffered would otherwise
            // fall outside the entry; the writer is not closed because that would also close the
            // zip stream.
            writer.flush()
            zos.closeEntry()
        }
        return outFile
    }
}
