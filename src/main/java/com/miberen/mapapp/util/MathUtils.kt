package com.miberen.mapapp.util

import kotlin.math.ln
import kotlin.math.pow

/**
 * Small numeric helpers.
 */
object MathUtils {

    /**
     * Rounds the value to the given number of decimals.
     */
    @JvmStatic
    fun round(value: Double, decimals: Int): Double {
        val f = 10.0.pow(decimals)
        return Math.round(value * f) / f
    }

    /**
     * Logarithm to base 2.
     */
    @JvmStatic
    fun log2(value: Double): Double = ln(value) / ln(2.0)
}
