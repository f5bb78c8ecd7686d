package app.gpx

import android.content.Context
import java.io.FilterInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads KMZ files: the first KML document of the zip archive is read as by [KmlImporter].
 *
 * @param waypointsOnly If true only the Points are read.
 */
class KmzFormat(waypointsOnly: Boolean = false) : KmlImporter(waypointsOnly) {

    override fun importInto(ctx: Context, dCol: TrackRecorder, stream: InputStream?, callback: ImportCallback?) {
        if (stream == null) return
        val zis = ZipInputStream(stream)
        var entry = zis.nextEntry
        while (entry != null) {
            if (!entry.isDirectory && entry.name.endsWith(".kml", ignoreCase = true)) {
                // the parser closes its input: keep the archive open until we are done with it
                val entryStream = object : FilterInputStream(zis) {
                    override fun close() {}
                }
                super.importInto(ctx, dCol, entryStream, callback)
                return
            }
            entry = zis.nextEntry
        }
    }
}
