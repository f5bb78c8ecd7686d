/*
 * Writes a list of tracks to a KML file using the gx track extensions. The document head declares
 * the styles and a schema with accuracy and speed arrays. Each track then becomes one Placemark
 * holding a gx:MultiTrack with a single gx:Track. Inside that gx:Track the points are walked four
 * times: all timestamps, then all coordinates, then the accuracy array, then the speed array. The
 * n-th entry of each list describes the same point.
 */
package app.gpx

import android.content.Context
import app.util.GeoUtils
import app.util.IsoDateFormat
import app.util.KmlTags
import app.util.TrackStats
import geo.Track
import geo.TrackPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class GpxExporter11Kml : FileExporter<Any?>() {

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale, and "#.#" keeps at
     * most one decimal, so an accuracy of 3.46 becomes "3.5" and 2.0 becomes "2".
     */
    private val shortFormat = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
    /**
     * Speeds keep at most two decimals, so 1.234 becomes "1.23".
     */
    private val longFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    override fun export(ctx: Context, outFile: File, tracks: List<Any?>, name: String?): File {

        BufferedWriter(FileWriter(outFile)).use { writer ->

            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write("\n")

            writer.write(KmlTags.rootTag("kml", KmlBuilder.namespaceNames, KmlBuilder.namespaceUrls))
            writer.write(KmlTags.openTagLine("Document"))
            writer.write(KmlTags.element("open", "1"))
            writer.write(KmlTags.element("visibility", "1"))
            writer.write(KmlBuilder.lineStyle())
            writer.write(KmlBuilder.greenCircleStyle("sh_grn-circle"))
            writer.write(KmlBuilder.redCircleStyle("sh_red-circle"))

            // The Schema id and the field names accuracy and speed must match the schemaUrl
            // "#schema" and the SimpleArrayData names written for each track below, and the Schema
            // is written before any Placemark that refers to it.
            writer.write(KmlTags.tagWithAttr("Schema", "id", "schema"))
            writer.write(KmlBuilder.simpleArrayField("accuracy", "float", "Accuracy"))
            writer.write(KmlBuilder.simpleArrayField("speed", "float", "Speed"))
            writer.write(KmlTags.closeTag("Schema"))

            for (it in tracks) {
                // Every item must be a Track; any other type fails the cast with
                // ClassCastException, which ends the export and leaves a partly written file.
                val track = it as Track

                val ti = track.trackInfo

                writer.write(KmlTags.openTagLine("Placemark"))
                // Without TrackInfo the Placemark gets no name, description or record extended
                // data, and blank names and comments are skipped as well.
                if (ti != null) {
                    if (!ti.name.isBlank()) {
                        writer.write(KmlTags.element("name", KmlTags.escape(ti.name)))
                    }
                    if (!ti.comment.isBlank()) {
                        writer.write(KmlTags.element("description", KmlTags.escape(ti.comment)))
                    }
                    KmlBuilder.writeRecordExtendedData(ctx, writer, ti)
                }
                val polylineStyle = "track"
                writer.write(KmlTags.element("styleUrl", "#$polylineStyle"))
                writer.write(KmlTags.openTag("gx:MultiTrack"))
                writer.write(KmlTags.element("altitudeMode", "clampToGround"))
                writer.write(KmlTags.element("gx:interpolate", "1"))

                writer.write(KmlTags.openTag("gx:Track"))
                writer.write(KmlTags.element("altitudeMode", "clampToGround"))

                val trackPoints = TrackStats.getTrackPoints(track)
                // A null point list leaves an empty gx:Track with no when or coord entries.
                if (trackPoints != null) {

                    trackPoints.forEach {
                        val tp = it as TrackPoint
                        val t = tp.time
                        writer.write(KmlTags.element("when", IsoDateFormat.formatIso8601(t)))
                    }

                    // gx:coord takes longitude, latitude and altitude in that order, separated by
                    // spaces, unlike the comma-separated coordinates of a plain KML Point.
                    trackPoints.forEach {
                        val tp = it as TrackPoint
                        val sb = StringBuilder()
                        sb.append(GeoUtils.geometry.formatPrecise(tp.longitude)).append(" ").append(
                            GeoUtils.geometry.formatPrecise(tp.latitude)
                        )

                        sb.append(" ").append(GeoUtils.geometry.formatRounded(tp.altitude))
                        writer.write(KmlTags.element("gx:coord", sb.toString()))
                    }

                    writer.write(KmlTags.openTag("ExtendedData"))
                    writer.write(KmlTags.tagWithAttr("SchemaData", "schemaUrl", "#schema"))
                    writer.write(KmlTags.tagWithAttr("gx:SimpleArrayData", "name", "accuracy"))
                    trackPoints.forEach {
                        val tp = it as TrackPoint
                        writer.write(KmlTags.element("gx:value", shortFormat.format(tp.accuracy)))
                    }
                    writer.write(KmlTags.closeTag("gx:SimpleArrayData"))

                    writer.write(KmlTags.tagWithAttr("gx:SimpleArrayData", "name", "speed"))
                    trackPoints.forEach {
                        val tp = it as TrackPoint
                        writer.write(KmlTags.element("gx:value", longFormat.format(tp.speed)))
                    }
                    writer.write(KmlTags.closeTag("gx:SimpleArrayData"))

                    writer.write(KmlTags.closeTag("SchemaData"))
                    writer.write(KmlTags.closeTag("ExtendedData"))
                }

                writer.write(KmlTags.closeTag("gx:Track"))

                writer.write(KmlTags.closeTag("gx:MultiTrack"))

                writer.write(KmlTags.closeTag("Placemark"))
            }

            writer.write(KmlTags.closeTag("Document"))
            writer.write(KmlTags.closeTag("kml"))
        }

        return outFile
    }
}
