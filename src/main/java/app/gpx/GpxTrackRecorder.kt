/*
 * Collects recorded positions into Track objects through a sequence of callbacks. addPoint appends
 * to the current segment and opens one if none is open. startSegment opens a new segment, and
 * endTrack attaches a TrackInfo, stores the track and starts an empty one. getTracks returns the
 * stored list after pruning empty segments once, and waypoints are gathered in their own list.
 */
package app.gpx

import app.util.DistanceFormatter
import app.util.DistanceCalculator
import app.util.LogUtil
import app.util.TrackStats
import app.util.UnitFormatter
import geo.Track
import geo.TrackInfo
import geo.TrackPoint
import geo.Waypoint
import java.util.Date

class GpxTrackRecorder(private val computeSpeed: Boolean = false) : TrackRecorder() {

    private val tracks = ArrayList<Track>()

    private var currentTrack: Track? = Track()
    private var currentSegment: Track.TrackSegment? = null

    private var segmentCount = 0
    private var name: String? = null
    private var tracksFinished = false

    /**
     * This is the previous timed point, used to derive speed. It is updated only when computeSpeed
     * is set and the point has a date, and startSegment and endTrack leave it as it is.
     */
    private var lastPoint: TrackPoint? = null

    private val speedCalc by lazy {
        DistanceCalculator()
    }

    /**
     * Waypoints passed to [addWaypoint].
     */
    val waypoints = ArrayList<Waypoint>()

    private val speedFormatter = DistanceFormatter()

    override fun setName(name: String?) {
        this.name = name
    }

    override fun addPoint(latitude: Double, longitude: Double,
                          hasAltitude: Boolean, altitude: Double,
                          date: Date?,
                          hasSpeed: Boolean, speed: Double,
                          hasAccuracy: Boolean, accuracy: Double) {
        val pt = TrackPoint(latitude, longitude)

        if (hasAltitude) {
            pt.altitude = altitude.toFloat()
        }

        if (currentSegment == null) {
            currentSegment = Track.TrackSegment()
            currentTrack?.addSegment(currentSegment!!)
            segmentCount++
        }

        if (date != null) {
            pt.time = date.time

            if (computeSpeed) {
                lastPoint?.let {
                    if (it.hasTime()) {
                        val delta = date.time - it.time
                        val distance = speedCalc.distance(it, pt)
                        // delta is in milliseconds, so 50 m over 10000 ms gives 5 m/s. Equal
                        // timestamps make delta 0, and the double division then yields Infinity,
                        // or NaN when the distance is also 0.
                        val speedInMs = distance / (delta / 1000.0)
                        LogUtil.logMessage("Speed: ${UnitFormatter.formatSpeedDefault(speedInMs, speedFormatter)}")
                        pt.speed = speedInMs.toFloat()
                    }
                }
                lastPoint = pt
            }
        }

        // A reported speed is applied after the derived one, so it takes precedence.
        if (hasSpeed) {
            pt.speed = speed.toFloat()
        }

        if (hasAccuracy) {
            pt.accuracy = accuracy.toFloat()
        }

        currentSegment?.addPoint(pt)

        pointCount++
    }

    override fun startSegment(name: String?) {
        // A new segment is opened even if the current one holds no points; getTracks removes such
        // empty segments later.
        currentSegment = Track.TrackSegment()
        if (name != null) {
            currentSegment?.name = name
        }

        currentTrack?.addSegment(currentSegment!!)
        segmentCount++
    }

    override fun endTrack(name: String?, comment: String?, description: String?,
                          elevated: Boolean, recorded: Boolean, highlighted: Boolean, selected: Boolean) {
        val ti = TrackInfo(name ?: "", description, comment)
        ti.isElevated = elevated
        ti.isRecorded = recorded
        ti.isHighlighted = highlighted
        ti.isSelected = selected
        ti.isLocked = computeSpeed && elevated

        // embed the duration if first and last point of the single segment carry a time
        if (elevated && currentTrack != null && currentTrack!!.segmentCount == 1) {
            val trackPoints = (currentTrack!!.segments[0] as Track.TrackSegment).points
            if (trackPoints != null && trackPoints.size > 1) {
                val f = trackPoints.first()
                val l = trackPoints.last()
                if (l.hasTime() && f.hasTime()) {
                    ti.duration = TrackStats.getDuration(trackPoints)
                }
            }
        }

        currentTrack?.trackInfo = ti
        tracks.add(currentTrack!!)
        currentTrack = Track()
        // Clearing the segment makes the next addPoint open a fresh segment in the new Track.
        currentSegment = null
    }

    override fun addWaypoint(waypoint: Waypoint) {
        waypoint.order = 12

        waypoints.add(waypoint)
    }

    fun trackCount(): Int {
        // A single track without segments, as left by an endTrack call with no points before it,
        // counts as no track.
        if (tracks.size == 1 && !tracks[0].hasSegments()) {
            return 0
        }
        return tracks.size
    }

    @Synchronized
    fun getTracks(): List<Track> {
        // Pruning runs only on the first call that finds tracks, so tracks added later are not
        // pruned. The list itself is returned, not a copy.
        if (tracks.isNotEmpty() && !tracksFinished) {
            for (track in tracks) {
                track.removeEmptySegments()
            }
            tracksFinished = true
        }
        return tracks
    }
}
