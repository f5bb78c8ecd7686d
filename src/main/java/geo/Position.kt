/*
 * Immutable altitude paired with its AltitudeReference and a Source, sent through an Android
 * Parcel as a double and two enum ordinals.
 */
package geo

import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.AltitudeReference

class Position(@get:JvmName("altitudeValue") val altitude: Double, @get:JvmName("refSystemValue") val refSystem: AltitudeReference,
               private val source: Source = Source.GPS) : Parcelable {

    /**
     * Sources of the position.
     */
    enum class Source {
        GPS
    }

    fun getAltitude() = altitude

    fun getRefSystem() = refSystem

    override fun describeContents() = 0

    /**
     * Ordinals are written here and decoded by index in createFromParcel, so both sides must share
     * the same enum constant order; an out-of-range value throws.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(altitude)
        parcel.writeInt(refSystem.ordinal)
        parcel.writeInt(source.ordinal)
    }

    companion object CREATOR : Parcelable.Creator<Position> {
        override fun createFromParcel(parcel: Parcel) = Position(parcel.readDouble(),
            AltitudeReference.values()[parcel.readInt()], Source.values()[parcel.readInt()])
        override fun newArray(size: Int) = arrayOfNulls<Position>(size)
    }
}
