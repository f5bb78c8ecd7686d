/*
 * A route vertex holding fixed coordinates and altitude, plus per-route data filled in after
 * construction: the cumulative distance from the start, an index, a mark flag and an optional
 * instruction. Equality depends on position alone, so list lookups such as indexOf find points by
 * coordinates.
 */
package app.navigation

import geo.GeoPoint2
import geo.RouteInstruction

class RoutePoint(override val latitude: Double, override val longitude: Double, override val altitude: Float):
    GeoPoint2 {

    /**
     * Copies only latitude, longitude and altitude from the source point. The per-route fields
     * start at their defaults.
     */
    constructor(gp: GeoPoint2 ):this(gp.latitude, gp.longitude, gp.altitude)

    private var valid: Boolean
    private var timeMs: Long = 0
    private var passed = false
    /**
     * Stays 0.0 for the first point. buildRoute sets it to the cumulative distance for all later
     * points.
     */
    private var distanceFromStart = 0.0
    private var marked = false
    /**
     * Stays -1 until setIndex is called.
     */
    private var index = -1
    private var instruction: RouteInstruction? = null

    init {
        valid = true
    }

    override val isValid: Boolean
        get() {
        return valid
    }

    fun isPassed(): Boolean {
        return passed
    }

    override val time: Long
        get() {
        return timeMs
    }

    fun getDistanceFromStart() = distanceFromStart

    fun getIndex(): Int {
        return index
    }

    fun isMarked(): Boolean {
        return marked
    }

    fun getInstruction(): RouteInstruction? {
        return instruction
    }

    fun setDistanceFromStart(distance: Double) {
        this.distanceFromStart = distance
    }

    fun setIndex(newIndex: Int) {
        this.index = newIndex
    }

    fun setInstruction(newInstruction: RouteInstruction?) {
        this.instruction = newInstruction
    }

    fun setMarked(isMarked: Boolean) {
        this.marked = isMarked
    }

    /**
     * Compares latitude, longitude and altitude with compareTo and ignores every mutable field.
     * compareTo treats NaN as equal to NaN but 0.0 as different from -0.0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoutePoint) return false

        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false
        if (altitude.compareTo(other.altitude) != 0) return false

        return true
    }

    /**
     * Hashes the same three values that equals compares, so equal points always share a hash code.
     */
    override fun hashCode(): Int {
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + altitude.hashCode()
        return result
    }

    override fun toString(): String {
        return "RoutePoint(latitude=$latitude, longitude=$longitude, altitude=$altitude)"
    }
}
