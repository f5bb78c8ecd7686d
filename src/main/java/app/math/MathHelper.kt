package app.math

import kotlin.math.roundToInt

/**
 * Rounding helpers.
 */
object MathHelper {

    /** [value] rounded to the nearest whole number (halves up). */
    @JvmStatic
    fun round(value: Double): Long = Math.round(value)

    @JvmStatic
    fun roundToInt(value: Double): Int = value.roundToInt()

    /** [value] rounded to the nearest int (pixel positions). */
    @JvmStatic
    fun floatToInt(value: Float): Int = value.roundToInt()
}
