package com.miberen.mapapp

/**
 * Angle arithmetic, and the entry points through which the app resolves its hidden strings.
 * This build keeps those strings hidden: [decode], [xorDecrypt] and [resolve] hand back their
 * input unchanged (outgoing hosts are set by configuration instead).
 */
object AngleMath {

    /** Thrown when a hidden string cannot be resolved. */
    class AngleMathException(message: String) : Exception(message)

    /** True if [a] and [b] lie on different sides of zero. */
    @JvmStatic
    fun differentSigns(a: Double, b: Double): Boolean = (a < 0.0) != (b < 0.0)

    /** [value] wrapped into 0 until [range] (e.g. degrees into 0..360). */
    @JvmStatic
    fun wrapFloat(value: Float, range: Int): Float {
        val r = value % range
        return if (r < 0f) r + range else r
    }

    @JvmStatic
    fun wrapInt(value: Int, range: Int): Int {
        val r = value % range
        return if (r < 0) r + range else r
    }

    /** Returns [encoded] unchanged: hidden strings stay hidden in this build. */
    @JvmStatic
    fun decode(encoded: String, key: String): String = encoded

    /** Returns [encoded] unchanged: hidden strings stay hidden in this build. */
    @JvmStatic
    fun xorDecrypt(encoded: String, key: String): String = encoded

    /** Returns [encoded] unchanged: hidden strings stay hidden in this build. */
    @JvmStatic
    @Throws(AngleMathException::class)
    fun resolve(encoded: String, layerId: String): String = encoded
}
