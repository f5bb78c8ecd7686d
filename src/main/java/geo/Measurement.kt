/*
 * Pairs a numeric value with its Source and writes them to a Parcel as a double followed by the
 * enum's ordinal.
 */
package geo

import android.os.Parcel
import android.os.Parcelable

class Measurement(private val value:Double, private val source: Source) : Parcelable {

    enum class Source {

        SRTMMiberen
    }

    /**
     * Reads in the order writeToParcel writes. Because Source is restored by its ordinal,
     * reordering enum entries changes how stored parcels decode.
     */
    constructor(parcel: Parcel) : this(parcel.readDouble(), Source.values()[parcel.readInt()]) {

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(value)
        parcel.writeInt(source.ordinal)
    }

    companion object CREATOR : Parcelable.Creator<Measurement> {
        override fun createFromParcel(parcel: Parcel): Measurement {
            return Measurement(parcel)
        }

        override fun newArray(size: Int): Array<Measurement?> {
            return arrayOfNulls(size)
        }
    }
}
