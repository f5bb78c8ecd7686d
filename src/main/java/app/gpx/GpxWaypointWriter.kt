/*
 * Writes waypoints as a GPX 1.1 file: the header from GpxDocument, then one wpt element per
 * waypoint, then the closing gpx tag.
 */
package app.gpx

import android.content.Context
import app.util.GeoUtils
import app.util.IsoDateFormat
import app.util.KmlTags
import com.miberen.mapapp.WaypointIcons
import geo.Waypoint
import java.io.File
import java.io.FileWriter

/**
 * Writes the waypoints to a file in GPX format.
 *
 * @param creator The value of the _creator_ attribute of the gpx tag.
 */
class GpxWaypointWriter(creator: String) : FileExporter<Any?>() {

    private val document = GpxDocument(creator)

    override fun export(ctx: Context, outFile: File, items: List<Any?>, name: String?): File {
        val wpIcons = WaypointIcons(ctx)

        FileWriter(outFile).use { writer ->

            var sName = name
            // Without a given name, the output file's name becomes the GPX document name.
            if (sName == null) {
                sName = outFile.name
            }
            writer.write(document.gpx11(sName))

            for (item in items) {
                // Items that are not Waypoints fail the cast and end the export.
                val k = item as Waypoint

                val ll = k.location

                writer.write(KmlTags.rootTag("wpt",
                    arrayOf("lat", "lon"),
                    arrayOf(GeoUtils.geometry.formatPrecise(ll.latitude), GeoUtils.geometry.formatPrecise(ll.longitude))))

                writer.write(KmlTags.element("name", KmlTags.escape(k.title)))
                k.description?.also { desc ->
                    writer.write(KmlTags.element("desc", KmlTags.escape(desc)))
                }

                val time = k.time

                // A time is written, in ISO 8601 form, only when it differs from -1.
                if (time != -1L) {
                    writer.write(KmlTags.element("time", KmlTags.escape(IsoDateFormat.formatIso8601(time))))
                }


                if (k.hasAltitude()) {
                    writer.write(KmlTags.element("ele", GeoUtils.geometry.formatRounded(k.altitude)))
                }

                // The sym keyword comes from a three-step lookup: the icon by the waypoint's rank,
                // the icon's type by code, then the type's keyword. A null at any step leaves out
                // sym.
                wpIcons.getIconByCode(k.rank)?.let { wpi ->
                    WaypointIcons.WaypointType.fromCode(wpi.type)?.let { wpt ->
                        wpt.keyword?.let { name ->
                            writer.write(KmlTags.element("sym", KmlTags.escape(name)))
                        }
                    }
                }

                writer.write(KmlTags.closeTag("wpt"))
                writer.write("\n")
            }

            writer.write(KmlTags.closeTag("gpx"))
        }

        return outFile
    }
}
