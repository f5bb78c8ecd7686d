/*
 * Stores a position with altitude, speed, bearing, accuracy and time, plus flags telling which of
 * these were really set. The altitude, time and accuracy setters raise their flags, so
 * constructors reset flags after assigning where the source lacks a value. subtract, scale and dot
 * treat latitude and longitude as a plain 2D vector.
 */
package geo

import android.location.Location

// TrackPoint with time
class TrackPoint : GeoPoint2 {

	/**
	 * Through the constructor chain, this point ends with the time, altitude and accuracy flags
	 * all false.
	 */
	constructor(lat: Double, lon: Double) : this(lat, lon, 0.0f, 0L) {
		hasTime = false
		hasAltitude = hasTime()
		accuracySet = hasAltitude()
	}

	constructor(gp: GeoPoint2) : this(gp.latitude, gp.longitude)

	constructor(lat: Double, lon: Double, brg: Float, t: Long) : this(lat, lon, 0.0f,
		0.0f, brg, -1.0f, t) {
		hasAltitude = false
		accuracySet = hasAltitude()
	}

	constructor(lat: Double, lon: Double, alt: Float, speedIn: Float, brgIn: Float, accuracyIn: Float, timeIn: Long) {
		index = -1
		accuracySet = false
		hasTime = false
		hasAltitude = false
		latitude = lat
		longitude = lon
		altitude = alt
		hasAltitude = true
		speed = speedIn
		bearing = brgIn
		accuracy = accuracyIn
		accuracySet = true
		time = timeIn
		// Comes after the time setter, which always raises the flag, so a time of 0 or less counts
		// as no time.
		hasTime = timeIn > 0
	}

	override var latitude: Double = 0.0

	override var longitude: Double = 0.0

	override var altitude:Float = 0f
		set(value) {
			field = value
			hasAltitude = true
		}

	var speed:Float = 0f
	var bearing:Float = 0f
	override var time: Long = 0
		set(value) {
			field = value
			hasTime = true
		}

	var accuracy:Float = 0f
		set(value) {
			field = value
			accuracySet = true
		}
	var timeOffset:Long = 0

	constructor(loc:Location, brg:Float) {
		index = -1
		accuracySet = false
		hasTime = false
		hasAltitude = false
		latitude = loc.latitude
		longitude = loc.longitude
		altitude = loc.altitude.toFloat()
		// Replaces the flag raised by the altitude setter with the Location's own; the accuracy
		// flag is handled the same way below.
		hasAltitude = loc.hasAltitude()
		speed = loc.speed
		bearing = brg
		accuracy = loc.accuracy
		accuracySet = loc.hasAccuracy()
		hasTime = true
		time = loc.time
	}

	override fun hasAltitude(): Boolean {
		return hasAltitude
	}

	override fun hasTime(): Boolean {
		return hasTime
	}

	val isAccuracySet: Boolean
		get() = accuracySet

	fun dot(loc: TrackPoint): Double {
		return latitude * loc.latitude + longitude * loc.longitude
	}

	private var index = 0
	private var geoPointCache: GeoPoint? = null
	override var hasAltitude = false
	override var hasTime = false
	private var accuracySet = false

	/** This point as a (cached) [GeoPoint]. */
	val geoPoint: GeoPoint
		get() {
			// Built once from the coordinates at first read; later latitude or longitude changes
			// don't reach it.
			if (geoPointCache == null) {
				geoPointCache = GeoPoint(latitude, longitude)
			}
			return geoPointCache!!
		}

	operator fun minus(loc: TrackPoint): TrackPoint = subtract(loc)

	/**
	 * The result has no time, altitude or accuracy: (2, 3) minus (1, 1) gives (1, 2).
	 */
	fun subtract(loc: TrackPoint): TrackPoint {
		return TrackPoint(latitude - loc.latitude, longitude - loc.longitude)
	}

	fun scale(scale: Double): TrackPoint {
		return TrackPoint(latitude * scale, longitude * scale)
	}

	override fun toString(): String {
		val info = StringBuilder()
		info.append("lat: " + latitude + ", lon: " + longitude)
		if (hasTime()) {
			info.append(", time: " + time)
		}
		return info.toString()
	}
}
