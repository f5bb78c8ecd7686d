/*
 * Mutable latitude/longitude point with an optional altitude and a lazily created map of string
 * tags, which can travel in an Android Parcel. Setters change the point in place and return it for
 * chaining, while minus and scaled build new points. Equality and hashing use only latitude and
 * longitude, so altitude, time and tags never affect lookups in sets or maps. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package geo

import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.util.GeoUtils

/**
 * Simplified class for lat/lon geo points.
 *
 * fields: lat, lon, alt
 */
class GeoPoint : GeoPoint2, Parcelable {

    override var latitude: Double = 0.0
        private set
    override var longitude: Double = 0.0
        private set
    override var altitude: Float = 0f
        private set
    override var hasAltitude: Boolean = false
        private set

    private var sourceIndex: Int = -1

    override var time: Long = 0
        private set

    private var tags: HashMap<String, String>? = null

    override var isValid = true
        private set

    constructor(lat: Double = 0.0, lon: Double = 0.0) {
        latitude = lat
        longitude = lon
    }

    constructor(lat: Double, lon: Double, alt: Float) : this(lat, lon) {
        setAltitude(alt)
    }

    /**
     * Copies coordinates, altitude and an independent tag map; time, sourceIndex and isValid keep
     * their defaults.
     */
    constructor(toCopy: GeoPoint) : this(toCopy.latitude, toCopy.longitude) {
        if (toCopy.hasAltitude) {
            setAltitude(toCopy.altitude)
        }

        if (toCopy.tags != null) {
            tags = HashMap(toCopy.tags)
        }
    }

    /**
     * Convert to GeoPoint from [GeoPoint2]
     */
    constructor(toCopy: GeoPoint2) : this(toCopy.latitude, toCopy.longitude) {
        if (toCopy.hasAltitude) {
            setAltitude(toCopy.altitude)
        }

        // Only a GeoPoint source has tags to copy. When the argument's static type is GeoPoint,
        // the more specific constructor above is chosen instead of this one.
        when (toCopy) {
            is GeoPoint -> {
                copyTagsFrom(toCopy)
            }
        }
    }

    /**
     * Kotlin evaluates the two readDouble calls left to right, so latitude is read first, matching
     * writeToParcel.
     */
    constructor(p: Parcel) : this(p.readDouble(), p.readDouble()) {
        setAltitude(p.readFloat())
        // Overrides the true set by setAltitude, so a point written without altitude comes back
        // with hasAltitude false but keeps the stored altitude value.
        hasAltitude = p.readInt() > 0
        if (p.readInt() > 0) {
            p.readBundle()?.also { bundle ->
                val map = HashMap<String, String>()
                bundle.keySet().forEach { key ->
                    bundle.getString(key)?.also {
                        map[key] = it
                    }
                }
                tags = map
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun copyTagsFrom(toCopy: GeoPoint?) {
        // Leaves this point's tags untouched when the source is null or has none; otherwise
        // replaces them with a shallow copy.
        toCopy?.tags?.let {
            tags = it.clone() as HashMap<String, String>
        }
    }

    /**
     * Treats the coordinates as a plain 2D vector in degrees.
     */
    fun dot(a: GeoPoint): Double {
        return latitude * a.latitude + longitude * a.longitude
    }

    operator fun minus(a: GeoPoint): GeoPoint {
        return GeoPoint(latitude - a.latitude, longitude - a.longitude)
    }

    /**
     * Change the values of this [GeoPoint] to wrap latitude and longitude before return this instance.
     */
    fun toE6(): GeoPoint {
        // Changes this point in place despite the name; no integer E6 conversion happens here,
        // unlike the companion toE6.
        latitude = GeoUtils.geometry.wrapLatitude(latitude)
        longitude = GeoUtils.geometry.wrapLongitude(longitude)
        return this
    }

    /**
     * Copies only latitude and longitude; the altitude, time and tags of this point are kept.
     */
    fun setFrom(other: GeoPoint): GeoPoint {
        setLatLon(other.latitude, other.longitude)
        return this
    }

    fun setFromPoint(other: GeoPoint2): GeoPoint {
        setLatLon(other.latitude, other.longitude)
        return this
    }

    fun setAltitude(alt: Float) {
        altitude = alt
        hasAltitude = true
    }

    fun putTag(key: String, value: String) {
        if (tags == null) {
            tags = HashMap()
        }
        tags!![key] = value
    }

    fun getTag(key: String): String? {
        return tags?.get(key)
    }

    fun setLatLon(lat: Double, lon: Double): GeoPoint {
        latitude = lat
        longitude = lon
        return this
    }

    fun scaled(alpha: Double): GeoPoint {
        return GeoPoint(latitude * alpha, longitude * alpha)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is GeoPoint) return false

        /**
         * If lat and lon match, then return true.
         */
        if (latitude == other.latitude && longitude == other.longitude) {
            return true
        }

        return false
    }

    override fun hashCode(): Int {
        // Adding 0.0 turns -0.0 into 0.0, so points that equals treats as equal (primitive ==
        // counts -0.0 and 0.0 as equal) also hash alike.
        return 31 * (latitude + 0.0).hashCode() + (longitude + 0.0).hashCode()
    }

    override fun toString(): String {
        return "lat: $latitude, lon: $longitude"
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeFloat(altitude)
        dest.writeInt(if (hasAltitude) 1 else 0)
        // An empty tag map is written as no tags, so it reads back as null.
        val hasTags = if (tags == null) false else tags?.isNotEmpty() == true
        dest.writeInt(if (hasTags) 1 else 0)
        if (hasTags) {
            val bundle = Bundle()
            for ((k, v) in tags!!) {
                bundle.putString(k, v)
            }
            dest.writeBundle(bundle)
        }
    }

    companion object {

        fun fromLocation(location: Location): GeoPoint {
            return GeoPoint(location.latitude, location.longitude)
        }

        /**
         * Rounds to integer micro-degrees, for example 52.5123456 becomes 52512346; values beyond
         * about ±2147 degrees do not fit in an Int after toInt.
         */
        fun toE6(coord: Double): Int = Math.round(coord * 1E6).toInt()

        /**
         * Inverse of toE6 up to rounding: 52512346 gives 52.512346.
         */
        fun fromE6(coord: Int): Double = coord.toDouble() / 1E6

        /** Conversion of coordinates stored as integer micro-degrees (E6). */
        object ProjectionHelper {
            fun toCoord(e6: Int): Double = GeoPoint.fromE6(e6)

            fun toE6(coord: Double): Int = GeoPoint.toE6(coord)
        }

        /** See [ProjectionHelper]. */
        val projectionHelper: ProjectionHelper
            get() = ProjectionHelper

        @JvmField
        val CREATOR = object : Parcelable.Creator<GeoPoint> {

            override fun createFromParcel(parcel: Parcel): GeoPoint = GeoPoint(parcel)

            override fun newArray(size: Int) = arrayOfNulls<GeoPoint>(size)

        }

    }
}
