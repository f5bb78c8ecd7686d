/*
 * Carries a name and a description between Android components as a Parcelable, writing and reading
 * both strings in the same order.
 */
package app.caps

import android.os.Parcel
import android.os.Parcelable

/**
 * A shape to import, given by name and description.
 *
 */
data class ShapeToImport(val name: String, val desc: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(desc)
    }

    companion object CREATOR : Parcelable.Creator<ShapeToImport> {
        override fun createFromParcel(parcel: Parcel): ShapeToImport {
            // Reads name and then desc, matching the write order; a null read makes !! throw.
            return ShapeToImport(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ShapeToImport?> {
            return arrayOfNulls(size)
        }
    }
}
