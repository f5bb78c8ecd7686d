/*
 * Holds track options that can be copied field by field and sent through Android Parcels.
 * writeToParcel and the Parcel constructor must keep the same field order: a boolean byte, two
 * enum ordinals, then the two times. Any field added to one side needs the same position on the
 * other, and in copyFrom.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable

/**
 * A parcelable container for track related options.
 *
 */

class TrackOptions() : Parcelable {

    /**
     * Only ordinals are parcelled, so reordering or removing constants changes what an already
     * written value maps to.
     */
    enum class AccuracyMode {
        NORMAL,
        LOW,
        INACCURATE
    }

    enum class SortMode {
        TimeDelta,
        SpeedAvg
    }

    var enabled: Boolean = false
    var accuracy: AccuracyMode = AccuracyMode.INACCURATE
    var sortMode: SortMode = SortMode.SpeedAvg
    var minTime = -1L
    var maxTime = -1L

    constructor(parcel: Parcel) : this() {
        // Any non-zero byte reads as true; writeToParcel only writes 1 or 0.
        enabled = parcel.readByte() != 0.toByte()
        // An ordinal outside the current constants throws IndexOutOfBoundsException.
        accuracy = AccuracyMode.entries[parcel.readInt()]
        sortMode = SortMode.entries[parcel.readInt()]
        minTime = parcel.readLong()
        maxTime = parcel.readLong()
    }

    /**
     * Initialize with the data from the given instance.
     *
     * @param other the instance to get the data from.
     */
    fun copyFrom(other: TrackOptions) {
        enabled = other.enabled
        accuracy = other.accuracy
        sortMode = other.sortMode
        minTime = other.minTime
        maxTime = other.maxTime
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (enabled) 1 else 0)
        parcel.writeInt(accuracy.ordinal)
        parcel.writeInt(sortMode.ordinal)
        parcel.writeLong(minTime)
        parcel.writeLong(maxTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable support
     */
    companion object CREATOR : Parcelable.Creator<TrackOptions> {
        override fun createFromParcel(parcel: Parcel): TrackOptions {
            return TrackOptions(parcel)
        }

        override fun newArray(size: Int): Array<TrackOptions?> {
            // The framework fills the returned null slots itself.
            return arrayOfNulls(size)
        }
    }


}
