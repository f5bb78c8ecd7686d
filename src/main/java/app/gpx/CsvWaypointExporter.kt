/*
 * Writes the points of the given tracks to a semicolon-separated text file. It writes a header row
 * of localized labels from ExportColumns, then one row per point in track order. The fields are
 * latitude, longitude, altitude and ISO 8601 time, in the order of ExportColumns.positionColumns.
 */
package app.gpx

import android.content.Context
import app.util.GeoUtils
import app.util.IsoDateFormat
import app.util.TrackStats
import geo.Track
import geo.TrackPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class CsvWaypointExporter : FileExporter<Track>() {

    /**
     * Falls back to "\n" when the system property is absent.
     */
    private val lineSeparator = System.getProperty("line.separator") ?: "\n"
    private val delimiter = ";"
    /**
     * The header and every row iterate this same array, so each value lines up under its label.
     */
    private val columns = ExportColumns.positionColumns

    override fun export(ctx: Context, outFile: File, items: List<Track>, format: String?): File {
        val trackPoints = ArrayList<TrackPoint>()
        for (track in items) {
            val pts = TrackStats.getTrackPoints(track)
            // Points of all tracks are appended in list order, and a track whose points come back
            // null adds nothing.
            if (pts != null) trackPoints.addAll(pts)
        }
        // The writer is closed even if a write throws, and any existing content of outFile is
        // replaced. With no points, only the header line is written.
        BufferedWriter(FileWriter(outFile)).use { output ->
            for (i in columns.indices) {
                output.write(ExportColumns.columnLabel(ctx, columns[i]))
                // With four columns, indices 0 to 2 are followed by ";" and index 3 by the line
                // separator, so each line has three delimiters.
                output.write(if (i < columns.size - 1) delimiter else lineSeparator)
            }
            for (pt in trackPoints) {
                for (i in columns.indices) {
                    // A column outside the four handled ones writes an empty field but still gets
                    // its separator, so the row's field count stays equal to the header's.
                    when (columns[i]) {
                        ExportColumns.ExportColumn.Latitude -> output.write(GeoUtils.formatCoordinate(pt.latitude))
                        ExportColumns.ExportColumn.Longitude -> output.write(GeoUtils.formatCoordinate(pt.longitude))
                        ExportColumns.ExportColumn.Altitude -> output.write(GeoUtils.formatAltitude(pt.altitude))
                        ExportColumns.ExportColumn.Time -> output.write(IsoDateFormat.formatIso8601(pt.time))
                        else -> {}
                    }
                    output.write(if (i < columns.size - 1) delimiter else lineSeparator)
                }
            }
        }
        return outFile
    }
}
