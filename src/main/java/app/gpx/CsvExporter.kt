/*
 * Writes waypoints as semicolon-separated text. It writes a header row of localized column labels,
 * then one row per waypoint in the column order of ExportColumns.allColumns, which CsvImporter
 * reads back in the same order. Text is quoted through csvField, and the UTM column is converted
 * through one GridCoord that is reused for every row. Time is written as ISO 8601.
 */
package app.gpx

import android.content.Context
import app.gpx.ExportColumns.ExportColumn
import app.util.GeoUtils
import app.util.IsoDateFormat
import app.util.UtmConverter
import app.util.GridCoord
import geo.Waypoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * A helper class to export [geo.Waypoint]s to a CSV file.
 */
class CsvExporter : FileExporter<Waypoint>() {

    /**
     * Falls back to "\n" if the property is missing. A "\r\n" separator still reads back, because
     * CsvImporter strips a trailing "\r" from each field.
     */
    private val lineSeparator = System.getProperty("line.separator") ?: "\n"

    private val columnSeparator = ";"

    private val columns = ExportColumns.allColumns

    private val utmConverter = UtmConverter()
    private val utmText = GridCoord()

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, title: String?): File {
        val writer = BufferedWriter(FileWriter(outFile))

        writer.use {
            val lastCol = columns.size - 1

            columns.forEachIndexed { idx, col ->
                val label = ExportColumns.columnLabel(ctx, col)
                it.write(label)

                // With three columns, indices 0 and 1 are followed by ";" and index 2 by the line
                // separator, so no row ends with a trailing separator.
                it.write(if (idx < lastCol) columnSeparator else lineSeparator)
            }

            items.forEach { p ->
                columns.forEachIndexed { idx, col ->
                    when (col) {
                        ExportColumn.Name -> it.write(csvField(p.name))
                        ExportColumn.Description -> it.write(csvField(p.description ?: ""))
                        ExportColumn.Latitude -> it.write(GeoUtils.formatPrecise(p.latitude))
                        ExportColumn.Longitude -> it.write(GeoUtils.formatPrecise(p.longitude))
                        ExportColumn.UTM -> {
                            val mgrs = p.getPoint()
                            utmConverter.toUtm(mgrs.latitude, mgrs.longitude, utmText)
                            it.write(utmText.toString())
                        }
                        ExportColumn.Altitude -> it.write(GeoUtils.formatRounded(p.altitude))
                        ExportColumn.Time -> it.write(IsoDateFormat.formatIso8601(p.time))
                        ExportColumn.IconId -> it.write(p.rank.toString())
                    }

                    it.write(if (idx < lastCol) columnSeparator else lineSeparator)
                }
            }
        }

        return outFile
    }

    /**
     * Quotes a value only if it holds the separator, a quote or a line break, and doubles any
     * inner quotes: a;b becomes "a;b" and say "hi" becomes "say ""hi""".
     */
    private fun csvField(value: String): String =
        if (value.contains(columnSeparator) || value.contains('"') || value.contains('\n') || value.contains('\r'))
            "\"" + value.replace("\"", "\"\"") + "\""
        else value
}
