package app.gpx

import geo.Waypoint
import java.util.Date

/**
 * Receives what an importer reads from a file: named containers (tracks, routes) with their
 * segments and points, and waypoints. The parser-side callbacks (on...) lead to the
 * recorder-side methods (add..., endTrack), so a subclass overrides whichever side it needs.
 */
abstract class TrackRecorder {

    /** Number of track points recorded. */
    var pointCount: Int = 0

    /** Number of waypoints recorded. */
    var waypointCount: Int = 0

    /** The name of the document (GPX metadata). */
    open fun setName(name: String?) {}

    open fun addPoint(
        latitude: Double, longitude: Double,
        hasAltitude: Boolean, altitude: Double,
        date: Date?,
        hasSpeed: Boolean, speed: Double,
        hasAccuracy: Boolean, accuracy: Double
    ) {
    }

    /** Starts a new segment of the current track. */
    open fun startSegment(name: String? = null) {}

    /** Ends the current track (or route) and gives its values. */
    open fun endTrack(
        name: String?, comment: String?, description: String?,
        elevated: Boolean, recorded: Boolean, highlighted: Boolean, selected: Boolean
    ) {
    }

    open fun addWaypoint(waypoint: Waypoint) {}

    /** An element of the document was read completely, e.g. its metadata name. */
    open fun onElementParsed(elementName: String?) {
        setName(elementName)
    }

    open fun onElementStart(elementName: String?) {}

    /** A track or route was read completely. */
    open fun onContainerStart(
        name: String?, desc: String?, type: String?,
        flagFirst: Boolean, flagSecond: Boolean, flagThird: Boolean, flagFourth: Boolean
    ) {
        endTrack(name, type, desc, flagFirst, flagSecond, flagThird, flagFourth)
    }

    open fun onTrackPoint(
        latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double,
        time: Date?, hasTime: Boolean, speed: Double, hasSpeed: Boolean, bearing: Double
    ) {
        addPoint(latitude, longitude, hasAltitude, altitude, time, hasTime, speed, hasSpeed, bearing)
    }

    open fun onWaypoint(waypoint: Waypoint) {
        addWaypoint(waypoint)
    }
}
