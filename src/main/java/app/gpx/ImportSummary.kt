/*
 * Acts as a TrackRecorder that only tallies what an import produces instead of keeping it. It
 * counts containers, elements, track points and waypoints, and keeps the latest names seen,
 * whether any waypoint carried altitude, and the flags of the latest container. A parser drives it
 * through the onContainerStart, onElementStart, onElementParsed, onTrackPoint and onWaypoint
 * callbacks, after which hasData and summaryKind classify the result. waypointCount and pointCount
 * come from the TrackRecorder base. As a Parcelable it is rebuilt by the parcel constructor, which
 * must read fields in exactly the order writeToParcel writes them.
 */
package app.gpx

import android.os.Parcel
import android.os.Parcelable
import app.util.ErrorLog
import geo.Waypoint
import java.util.Date

class ImportSummary : TrackRecorder, Parcelable {

    /**
     * Holds only the latest name from onElementParsed; earlier ones are overwritten.
     */
    var currentElement: String? = null
        private set
    var lastWaypointName: String? = null
        private set
    var containerName: String? = null
        private set
    var containerCount: Int = 0
        private set
    var elementCount: Int = 0
        private set
    var hasAltitude: Boolean = false
        private set
    /**
     * The four flags reflect only the last onContainerStart call and stay false if none occurred.
     */
    var flagFirst: Boolean = false
        private set
    var flagSecond: Boolean = false
        private set
    var flagThird: Boolean = false
        private set
    var flagFourth: Boolean = false
        private set

    constructor()

    /**
     * Reads three strings, then waypointCount, hasAltitude, containerCount, pointCount,
     * elementCount and the four flags. This mirrors writeToParcel, and swapping any two reads
     * would load values into the wrong fields without an error. Booleans decode as true for any
     * positive int.
     */
    constructor(parcel: Parcel) {
        this.currentElement = parcel.readString()
        this.lastWaypointName = parcel.readString()
        this.containerName = parcel.readString()
        this.waypointCount = parcel.readInt()
        this.hasAltitude = parcel.readInt() > 0
        this.containerCount = parcel.readInt()
        this.pointCount = parcel.readInt()
        this.elementCount = parcel.readInt()
        this.flagFirst = parcel.readInt() > 0
        this.flagSecond = parcel.readInt() > 0
        this.flagThird = parcel.readInt() > 0
        this.flagFourth = parcel.readInt() > 0
    }

    override fun onElementParsed(elementName: String?) {
        ErrorLog.logMessage("containerElementParsed:$elementName")
        currentElement = elementName
    }

    override fun describeContents() = 0

    /**
     * Each call adds one container and replaces the name and flags; desc and type are not kept.
     */
    override fun onContainerStart(name: String?, desc: String?, type: String?, flagFirst: Boolean, flagSecond: Boolean, flagThird: Boolean, flagFourth: Boolean) {
        containerCount++
        this.containerName = name
        this.flagFirst = flagFirst
        this.flagSecond = flagSecond
        this.flagThird = flagThird
        this.flagFourth = flagFourth
    }

    /**
     * Only the count changes; coordinates, time and speed are dropped.
     */
    override fun onTrackPoint(latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double,
                              time: Date?, hasTime: Boolean, speed: Double, hasSpeed: Boolean, bearing: Double) {
        pointCount++
    }

    override fun onElementStart(elementName: String?) {
        elementCount++
    }

    override fun onWaypoint(waypoint: Waypoint) {
        this.waypointCount++
        this.lastWaypointName = waypoint.title
        // Once any waypoint has altitude, hasAltitude stays true for the rest of the import.
        if (!this.hasAltitude && waypoint.hasAltitude()) {
            this.hasAltitude = true
        }
    }

    /**
     * Unlike summaryKind, elementCount does not count here.
     */
    val hasData: Boolean
        get() = containerCount > 0 || pointCount > 0 || waypointCount > 0

    /**
     * For example, 3 waypoints and nothing else give TYPE_WAYPOINTS (2); one more track point
     * gives TYPE_TRACK_AND_WAYPOINTS (3).
     */
    val summaryKind: Int
        get() {
            val wp = waypointCount > 0
            val track = containerCount > 0 || pointCount > 0 || elementCount > 0
            return if (wp && track) TYPE_TRACK_AND_WAYPOINTS
            else if (track) TYPE_TRACK
            else if (wp) TYPE_WAYPOINTS
            else TYPE_EMPTY
        }

    /**
     * Booleans are written as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(currentElement)
        writeString(lastWaypointName)
        writeString(containerName)
        writeInt(waypointCount)
        writeInt(if (hasAltitude) 1 else 0)
        writeInt(containerCount)
        writeInt(pointCount)
        writeInt(elementCount)
        writeInt(if (flagFirst) 1 else 0)
        writeInt(if (flagSecond) 1 else 0)
        writeInt(if (flagThird) 1 else 0)
        writeInt(if (flagFourth) 1 else 0)
    }

    companion object {
        const val TYPE_EMPTY = 0
        const val TYPE_TRACK = 1
        const val TYPE_WAYPOINTS = 2
        const val TYPE_TRACK_AND_WAYPOINTS = 3

        @JvmField
        val CREATOR: Parcelable.Creator<ImportSummary> = object : Parcelable.Creator<ImportSummary> {
            override fun createFromParcel(parcel: Parcel): ImportSummary = ImportSummary(parcel)
            override fun newArray(size: Int): Array<ImportSummary?>? {
                return null
            }
        }
    }
}
