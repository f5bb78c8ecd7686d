/*
 * A mutable grid position (zone number, latitude band letter, easting, northing) that converters
 * fill in place and that renders itself as text. set and setFrom return the same instance for
 * chaining, and toString applies the chosen rounding method to easting and northing.
 */
package app.util

import java.text.DecimalFormat
import kotlin.math.floor
import kotlin.math.roundToInt

open class GridCoord {
    var zone = 0
    var latZone: String? = null
    var easting = 0.0
    var northing = 0.0
    var separator = " "
    /**
     * Defaults to round; floor rounds toward negative infinity instead, e.g. 499999.6 gives 499999
     * with floor and 500000 with round.
     */
    private var roundMethod = RoundMethod.round

    val format = DecimalFormat("00")

    fun set(zone: Int, latZone: String, easting: Double, northing: Double): GridCoord {
        this.zone = zone
        this.latZone = latZone
        this.easting = easting
        this.northing = northing
        return this
    }

    fun setToStringRoundMethod(toStringRoundMethod: RoundMethod) {
        roundMethod = toStringRoundMethod
    }

    protected fun formatDouble(d: Double): String {
        return roundValue(d).toInt().toString()
    }

    /**
     * @return The calculated zone label as a `String` value.
     */
    fun zoneLabel() = "$zone$latZone"

    /**
     * How easting and northing are rounded to integers in [toString].
     */
    enum class RoundMethod {
        /**
         * Use the [kotlin.math.floor] function.
         */
        floor,

        /**
         * Use the [kotlin.math.roundToInt] function.
         */
        round
    }

    protected fun roundValue(d: Double) = when(roundMethod) {
        RoundMethod.floor -> floor(d)
        RoundMethod.round -> d.roundToInt().toDouble()
    }

    /**
     * Copies the four position fields only; the separator and rounding method of this instance
     * stay as they are.
     */
    fun setFrom(other: GridCoord): GridCoord {
        this.zone = other.zone
        this.latZone = other.latZone
        this.easting = other.easting
        this.northing = other.northing
        return this
    }

    /**
     * Zone is zero-padded to two digits, e.g. zone 5, band "T", easting 499999.6 and northing
     * 5300000.2 render as "05T 500000 5300000" with the default round method and space separator.
     */
    override fun toString(): String {
        return StringBuilder().append(format.format(zone)).append(latZone).append(separator)
            .append(formatDouble(easting)).append(separator).append(formatDouble(northing))
            .toString()
    }
}
