/*
 * Named waypoint backed by an android.location.Location that holds coordinates, altitude and time,
 * with FolderItem supplying the id, name and the flags used for selection and pinning. The
 * GeoPoint2 getters read straight from that Location, while getPoint builds a GeoPoint once and
 * caches it. Waypoints cross process boundaries as Parcels, where the private Parcel constructor
 * reads fields in exactly the order writeToParcel writes them. Several Kotlin properties are
 * mirrored by Java-style methods, and JvmName renames keep their JVM signatures from clashing.
 */
package geo

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import android.text.TextUtils
import app.util.GeoUtils

open class Waypoint : FolderItem, GeoPoint2, Parcelable {

    val location: Location
    private var cachedPoint: GeoPoint? = null

    /**
     * An additional name.
     */
    private var additionalName: String? = null

    /** The waypoint's name (title), same as [name]; stored in the "name" column. */
    var title: String?
        get() = name
        set(value) {
            // Trims the new value and stores null as an empty name.
            name = value?.trim() ?: ""
        }

    /** The additional name (description, "desc" column): see [getDescription], [setDescription]. */
    @get:JvmName("descriptionValue")
    @set:JvmName("descriptionValue")
    var description: String?
        get() = additionalName
        set(value) {
            additionalName = value
        }

    /** Pinned waypoints stay on the map (kept in [hasChildren], column "isPinned" of shapes). */
    var isPinned: Boolean
        get() = hasChildren
        set(value) {
            // Pinning reuses the inherited hasChildren flag; there is no separate pinned field.
            hasChildren = value
        }

    /** A copy of [location]. */
    fun toLocation(): Location = Location(location)

    /** Cached point of this waypoint, see [getPoint]. */
    @get:JvmName("pointValue")
    val point: GeoPoint
        get() = getPoint()

    @get:JvmName("rankValue")
    @set:JvmName("rankValue")
    var rank = 0

    private var index: Int = -1

    var visible = false

    var order = 0

    override val isValid: Boolean
        get() = valid

    /**
     * Set to true in both constructors, so isValid is always true.
     */
    private val valid: Boolean

    /**
     * Main constructor: every other public constructor delegates here, passing -1 for a missing id
     * or order and hasAlt false when no altitude is given.
     */
    constructor(id: Long, name: String, lat: Double, lon: Double, alt: Double, hasAlt: Boolean, time: Long,
                order: Int) : super(id, name, false) {
        val loc = Location("GeoApp")
        // Coordinates pass through GeoUtils.geometry wrapping only here; setPosition and the
        // Parcel constructor store values as given.
        loc.latitude = GeoUtils.geometry.wrapLatitude(lat)
        loc.longitude = GeoUtils.geometry.wrapLongitude(lon)
        // Assigning altitude also marks the Location as having one, so hasAltitude stays false
        // when hasAlt is false.
        if (hasAlt) {
            loc.altitude = alt
        }
        loc.time = time
        location = loc
        valid = true
        this.order = order
    }

    constructor(name: String, lat: Double, lon: Double, time: Long) : this(-1, name, lat, lon, 0.0, false, time, -1)

    constructor(name: String, lat: Double, lon: Double, time: Long, order: Int) : this(-1, name, lat, lon, 0.0, false, time, order)

    constructor(id: Long, name: String, lat: Double, lon: Double, time: Long, order: Int) : this(id, name, lat, lon, 0.0, false, time, order)

    /**
     * Delegates to the seven-argument form, which sets hasAlt to true.
     */
    constructor(name: String, lat: Double, lon: Double, alt: Double, time: Long) : this(-1, name, lat, lon, alt, time, -1)

    constructor(id: Long, name: String, lat: Double, lon: Double, alt: Double, time: Long, order: Int) : this(id, name, lat, lon, alt, true, time, order)

    /**
     * Compares coordinates exactly and, unless ignoreTime is set, also the Location time in
     * milliseconds.
     */
    private fun matchesLocation(other: Location?, ignoreTime: Boolean): Boolean {
        return if (other == null) {
            false
        } else {
            val sameCoords = location.latitude == other.latitude && location.longitude == other.longitude
            if (!sameCoords) {
                false
            } else if (ignoreTime) {
                true
            } else {
                sameCoords && location.time == other.time
            }
        }
    }

    fun isSameLocation(wp: Waypoint?): Boolean {
        return if (wp == null) {
            false
        } else {
            // Time must match too, so the same spot recorded at another moment is not the same
            // location.
            matchesLocation(wp.location, false)
        }
    }

    /**
     * The third value is the selectable flag written by writeToParcel and goes to the FolderItem
     * constructor. visible, index and the cached point are not transferred, so they come back with
     * their defaults.
     */
    private constructor(parcel: Parcel) : super(parcel.readLong(), parcel.readString(), parcel.readInt() > 0) {
        valid = true
        additionalName = parcel.readString()
        rank = parcel.readInt()

        val classLoader = parcel.javaClass.classLoader
        // A missing Location falls back to a fresh one rather than failing.
        location = parcel.readParcelable(classLoader) ?: Location("")
        order = parcel.readInt()

        val hasProps = parcel.readInt() > 0
        if (hasProps) {
            propertiesMap = HashMap()
            parcel.readMap(propertiesMap!!, classLoader)
        }
    }

    /**
     * Does not update a GeoPoint already cached by getPoint.
     */
    open fun setAltitude(alt: Float) {
        location.altitude = alt.toDouble()
    }

    override val altitude: Float
        get() = location.altitude.toFloat()

    override val latitude: Double
        get() = location.latitude

    override val hasAltitude: Boolean
        get() = location.hasAltitude()

    override val longitude: Double
        get() = location.longitude

    override val time: Long
        get() = location.time

    fun getDescription() = additionalName

    fun setDescription(description: String?) {
        this.additionalName = description
    }

    /**
     * Returns a cached [GeoPoint] representation of this waypoint. Use only for reading,
     * later changes of the waypoint are not reflected.
     */
    fun getPoint(): GeoPoint {
        // Built on the first call only: later setPosition, setAltitude or name changes are not
        // copied into the cached point.
        if (cachedPoint == null) {
            cachedPoint = GeoPoint(location.latitude, location.longitude)
            if (location.hasAltitude()) cachedPoint!!.setAltitude(location.altitude.toFloat())
            if (!TextUtils.isEmpty(name)) {
                cachedPoint!!.putTag("name", name)
            }
        }

        return cachedPoint!!
    }

    fun setPosition(lat: Double, lon: Double) {
        location.latitude = lat
        location.longitude = lon
    }

    fun getRank(): Int {
        return rank
    }

    fun setRank(r: Int) {
        rank = r
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeInt(if (selectable) 1 else 0)
        dest.writeString(additionalName)
        dest.writeInt(rank)

        dest.writeParcelable(location, 0)
        dest.writeInt(order)
        // This flag, written before the map, tells the reader whether a map follows.
        dest.writeInt(if (propertiesMap == null) 0 else 1)
        if (propertiesMap != null) {
            dest.writeMap(propertiesMap)
        }
    }

    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Waypoint) return false
        // Location is compared first; order, visible and propertiesMap never affect equality.
        if (location != other.location) return false

        return EqualsBuilder().apply {
            append(id, other.id)
            append(name, other.name)
            append(selectable, other.selectable)
            append(additionalName, other.additionalName)
            append(rank, other.rank)
        }.isEquals
    }

    /**
     * Hashes the same fields that equals compares, so equal waypoints hash alike.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder().apply {
            append(id)
            append(location)
            append(name)
            append(selectable)
            append(additionalName)
            append(rank)
        }.toHashCode()
    }


    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Waypoint> {
            override fun createFromParcel(parcel: Parcel): Waypoint = Waypoint(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Waypoint>(size)
        }
    }

}
