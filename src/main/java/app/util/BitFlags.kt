package app.util

/**
 * Bit mask helpers for state and option flags. A mask may combine several bits (e.g. the two bits
 * of one source); a test answers true when any bit of the mask is set in the flags.
 */
object BitFlags {

    @JvmStatic
    fun hasFlag(flags: Int, mask: Int): Boolean = (flags and mask) != 0

    @JvmStatic
    fun hasFlag(flags: Long, mask: Long): Boolean = (flags and mask) != 0L

    @JvmStatic
    fun hasFlags(flags: Int, mask: Int): Boolean = hasFlag(flags, mask)

    @JvmStatic
    fun isSet(flags: Int, mask: Int): Boolean = hasFlag(flags, mask)

    /** [flags] with the bits of [mask] set. */
    @JvmStatic
    fun setFlag(flags: Int, mask: Int): Int = flags or mask

    @JvmStatic
    fun setFlag(flags: Long, mask: Long): Long = flags or mask
}
