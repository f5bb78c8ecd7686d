package app.util

/**
 * A coordinate format offered for input and display (degrees, degrees/minutes, UTM, MGRS, a
 * projected reference system by [srid], or a plug-in parser) with its label.
 */
class CoordinateInput(
    val type: Type,
    val label: String,
    /** True for geographic (longitude/latitude) systems. */
    val isLongLat: Boolean = false,
    /** EPSG code of the reference system. */
    val srid: Int = 4326
) {

    enum class Type { LatLon, LatLonDegMin, LatLonDegMinSec, UTM, MGRS, Proj4, Generic, Plugin }

    val displayName: String
        get() = label

    /** Degree formats can be given in another geographic reference system. */
    val hasRefSystem: Boolean
        get() = type == Type.LatLon || type == Type.LatLonDegMin || type == Type.LatLonDegMinSec

    /** Index of the input view of a plug-in format in the input view flipper. */
    var pluginChild: Int = 0

    fun getFormat(): Type = type

    fun getName(): String = label

    override fun toString(): String = label
}
