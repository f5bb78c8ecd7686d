package app.util

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Number helpers for grids, graticules and labels: rounding to steps and decimals, decimal
 * exponents, modulo.
 */
object GridMath {

    /** [value] rounded to [decimals] decimal places. */
    @JvmStatic
    fun round(value: Double, decimals: Int): Double {
        val f = 10.0.pow(decimals)
        return Math.round(value * f) / f
    }

    /** [value] rounded to [decimals] decimal places (the step 10^-decimals). */
    @JvmStatic
    fun roundToStep(value: Double, decimals: Int): Double = round(value, decimals)

    /** Largest multiple of [step] not above [value]. */
    @JvmStatic
    fun floorToStep(value: Double, step: Double): Double = floor(value / step) * step

    /** Smallest multiple of [step] not below [value]. */
    @JvmStatic
    fun ceilToStep(value: Double, step: Double): Double = ceil(value / step) * step

    @JvmStatic
    fun roundDownTo(value: Double, step: Double): Double = floorToStep(value, step)

    @JvmStatic
    fun roundUpTo(value: Double, step: Double): Double = ceilToStep(value, step)

    /** Decimal exponent of [value]: floor(log10(|value|)), e.g. 2 for 345.0, -2 for 0.05; 0 for 0. */
    @JvmStatic
    fun magnitudeOf(value: Double): Int {
        val a = abs(value)
        if (a == 0.0 || a.isNaN() || a.isInfinite()) return 0
        return floor(log10(a)).toInt()
    }

    /** Decimal exponent of [value] (see [magnitudeOf]). */
    @JvmStatic
    fun decadeExponent(value: Double): Int = magnitudeOf(value)

    /**
     * Count of the integer digits of [value] that follow its two leading significant digits
     * (2 for 1234.0, 0 for 56.0, negative below 10): the power of ten to round to for two
     * significant digits.
     */
    @JvmStatic
    fun digitCount(value: Double): Int = magnitudeOf(value) - 1

    /** [value] modulo [mod], always in 0 until [mod]. */
    @JvmStatic
    fun positiveModulo(value: Float, mod: Int): Float {
        val r = value % mod
        return if (r < 0) r + mod else r
    }

    /** Tile index [index] wrapped into 0 until [tileCount] (the tiles of one axis at a zoom level). */
    @JvmStatic
    fun scale(index: Long, tileCount: Int): Long {
        if (tileCount <= 0) return index
        val r = index % tileCount
        return if (r < 0) r + tileCount else r
    }
}
