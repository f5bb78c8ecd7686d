/*
 * Parses the stream with CsvImporter and hands each waypoint to the recorder in order; a null
 * stream does nothing.
 */
package app.gpx

import android.content.Context
import java.io.InputStream

class PlainWaypointImporter : WaypointImporter() {

    override fun importInto(ctx: Context, dCol: TrackRecorder, stream: InputStream?, callback: ImportCallback?) {
        if (stream != null) {
            for (wp in CsvImporter().parse(stream)) {
                dCol.onWaypoint(wp)
            }
        }
    }
}
