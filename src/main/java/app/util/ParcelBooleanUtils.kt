/*
 * Reads and writes Parcel booleans with the platform boolean calls on Q and later, and with an int
 * before Q; both sides test the same SDK level.
 */
package app.util

import android.os.Build
import android.os.Parcel

/**
 * Helper to read a boolean from a parcel regardless on the version.
 */
fun Parcel.readBooleanCompat(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    // Before Q, any positive int reads as true, and zero or a negative int reads as false.
    readBoolean()
} else readInt() > 0

/**
 * Helper to write a boolean to the parcel regardless on the version.
 */
fun Parcel.writeBooleanCompat(bool: Boolean) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    writeBoolean(bool)
} else writeInt(if (bool) 1 else 0)

/**
 * The helpers above as plain calls: `ParcelBooleanUtils.readBoolean(parcel)`.
 */
object ParcelBooleanUtils {

    @JvmStatic
    fun readBoolean(parcel: Parcel): Boolean = parcel.readBooleanCompat()

    @JvmStatic
    fun writeBoolean(parcel: Parcel, value: Boolean) = parcel.writeBooleanCompat(value)
}
