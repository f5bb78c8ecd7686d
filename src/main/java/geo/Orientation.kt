/*
 * Holds a compass heading (azimuth), an integer accuracy and the Source that produced it, and
 * carries them between Android components as a Parcelable. The parcel constructor reads azimuth,
 * accuracy, then source in the same order that writeToParcel writes them, so both must change
 * together or restored values get mixed up. The setters return the instance through apply so calls
 * can be chained, and copyFrom reuses the three-field setter.
 */
package geo

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import res.CommonStrings

/**
 * The orientation-related information.
 */
open class Orientation : Parcelable {
    open var azimuth = 0f

    /**
     * Stays MAG_SENSOR when the no-argument constructor is used.
     */
    var source = Source.MAG_SENSOR

    var accuracy = 0

    constructor()
    constructor(source: Source) {
        this.source = source
    }

    constructor(azimuth: Float, accuracy: Int, source: Source) {
        setAzimuthSourceAccuracy(azimuth, source, accuracy)
    }

    constructor(p: Parcel) {
        azimuth = p.readFloat()
        accuracy = p.readInt()
        // The cast expects the Source enum that writeToParcel stored with writeSerializable.
        source = p.readSerializable() as Source
    }

    fun describeSource(ctx: Context): String {
        // The when covers both Source values, so a new value needs a branch here.
        return when(source) {
            Source.GPS_DELTA -> "GPS"
            Source.MAG_SENSOR -> ctx.getString(CommonStrings.compass)
        }
    }

    override fun describeContents(): Int = 0

    fun setAzimuthAndAccuracy(azimuth: Float, accuracy: Int) = apply {
        this.azimuth = azimuth
        this.accuracy = accuracy
    }

    fun setAzimuthSourceAccuracy(azimuth: Float, source: Source, accuracy: Int) = apply {
        this.azimuth = azimuth
        this.source = source
        this.accuracy = accuracy
    }

    fun copyFrom(other: Orientation) = setAzimuthSourceAccuracy(other.azimuth, other.source, other.accuracy)

    enum class Source {
        /**
         * the mag sensor delivered the orientation.
         */
        MAG_SENSOR,

        /**
         * GPS delta of two points.
         */
        GPS_DELTA
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(azimuth)
        dest.writeInt(accuracy)
        dest.writeSerializable(source)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Orientation> {
            override fun createFromParcel(`in`: Parcel): Orientation {
                return Orientation(`in`)
            }

            override fun newArray(size: Int): Array<Orientation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
