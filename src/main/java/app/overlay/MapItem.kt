package app.overlay

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.render.GeoObjectType
import geo.GeoPoint
import java.util.HashMap

/**
 * A generic map item.
 *
 * @param type The item type. See [GeoObjectType].
 * @property id the item's id
 * @property type the items type
 *
 * @constructor Creates a new map item.
 */
open class MapItem(val id: Long, val type: GeoObjectType) : Parcelable {

    var location: GeoPoint? = null
        set(location) {
            if (location != null) {
                val loc = GeoPoint()
                loc.setFrom(location)
                field = loc
            } else {
                field = null
            }
        }
    var timestamp: Long = -1L

    var extras = HashMap<String, Any>()

    /**
     * Get the label text for a [MapItem].
     * Default impl returns `null`.
     *
     * @param ctx a [Context]
     * @return The label [String] or `null`.
     */
    open fun getLabel(ctx: Context): String? {
        return null
    }

    open fun getSubtitle(ctx: Context): String {
        return ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeInt(type.getCode())
        dest.writeLong(timestamp)
        dest.writeMap(extras)
        location?.also {
            dest.writeInt(1)
            dest.writeParcelable(it, 0)
        } ?: dest.writeInt(0)
    }

    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        GeoObjectType.fromCode(parcel.readInt())
    ) {
        timestamp = parcel.readLong()
        val clazzLoader = MapItem::class.java.classLoader
        parcel.readMap(extras, clazzLoader)
        if (parcel.readInt() > 0) {
            location = parcel.readParcelable(clazzLoader)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MapItem> = MapItemCreator()
    }

    private class MapItemCreator : Parcelable.Creator<MapItem> {

        override fun createFromParcel(parcel: Parcel): MapItem {
            return MapItem(parcel)
        }

        override fun newArray(size: Int): Array<out MapItem?> {
            return arrayOfNulls(size)
        }
    }
}
