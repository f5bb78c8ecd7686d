package geo

/**
 * Mutable pair of doubles, reused as a buffer: projected x/y (easting/northing, pixels) or a
 * longitude (x) / latitude (y) pair.
 */
class CoordPair @JvmOverloads constructor(
    @JvmField var x: Double = 0.0,
    @JvmField var y: Double = 0.0
) {

    var latitude: Double
        get() = y
        set(value) {
            y = value
        }

    var longitude: Double
        get() = x
        set(value) {
            x = value
        }

    val lat: Double
        get() = y

    /** [x] as UTM easting. */
    val easting: Double
        get() = x

    /** [y] as UTM northing. */
    val northing: Double
        get() = y

    val lon: Double
        get() = x

    fun setLatLon(lat: Double, lon: Double): CoordPair {
        y = lat
        x = lon
        return this
    }

    fun set(x: Double, y: Double): CoordPair {
        this.x = x
        this.y = y
        return this
    }

    fun copyFrom(other: CoordPair): CoordPair {
        x = other.x
        y = other.y
        return this
    }

    override fun toString(): String = "CoordPair(x=$x, y=$y)"
}
