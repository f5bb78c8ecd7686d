package app.search

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import geo.GeoPoint2
import org.json.JSONObject

/**
 * One result of a search: a named position found by a provider ([category]), optionally
 * referring to one of the app's items (waypoint, track, route: [setRefId]).
 */
class SearchResult(
    var category: String,
    name: String?,
    override val latitude: Double,
    override val longitude: Double,
    var description: String? = null
) : Parcelable, GeoPoint2 {

    /** Results carry no altitude. */
    override val altitude: Float
        get() = 0f

    var name: String = name ?: ""

    /** The result's id within the list shown. */
    var id: Long = -1L

    /** The short label shown on the map (e.g. "1a"), set when the results are listed. */
    var label: String? = null

    /** Position of the result in the list of all results. */
    var position: Int = 0

    /** Distance (m) to the device location, if known. */
    var distance: Float = 0f

    var phone: String? = null

    var openingHours: String? = null

    /** Further values of the result, shown as a table. */
    val stringMap = HashMap<String, String>()

    /** The footprint of the result, if the provider gave one. */
    var geoJson: JSONObject? = null

    private var refType = 0
    private var refId = -1L
    private var typeName: String? = null

    /** The source that found the result (the first constructor argument, e.g. "MGRS"). */
    val providerName: String = category

    /** Non-zero when the result already refers to an app item (see [setRefId]). */
    val favoriteState: Int
        get() = refType

    /** Whether [distance] to the device location was set. */
    val hasDistance: Boolean
        get() = distance > 0f

    /** Phone number and opening hours as HTML lines, or null when neither is known. */
    val details: String?
        get() = listOfNotNull(phone?.takeIf { it.isNotBlank() }, openingHours?.takeIf { it.isNotBlank() })
            .takeIf { it.isNotEmpty() }?.joinToString("<br/>")

    /** The position as a [Location]. */
    val location: Location by lazy {
        Location(category).apply {
            latitude = this@SearchResult.latitude
            longitude = this@SearchResult.longitude
        }
    }

    /** Refers the result to an app item: [type] 1 waypoint, 2 track, 3 route; [id] its id. */
    fun setRefId(type: Int, id: Long) {
        refType = type
        refId = id
    }

    /** The type of the app item referred to (see [setRefId]), 0 for none. */
    fun getType(): Int = refType

    /** Names the kind of result (e.g. "Route"). */
    fun setType(name: String) {
        typeName = name
    }

    /** The id of the app item referred to, -1 for none. */
    fun getItemId(): Long = refId

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SearchResult) return false
        return category == other.category && name == other.name &&
                latitude == other.latitude && longitude == other.longitude
    }

    override fun hashCode(): Int {
        var result = category.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        return result
    }

    override fun toString(): String = name

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(category)
        dest.writeString(name)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeString(description)
        dest.writeLong(id)
        dest.writeString(label)
        dest.writeInt(position)
        dest.writeFloat(distance)
        dest.writeString(phone)
        dest.writeString(openingHours)
        dest.writeInt(stringMap.size)
        for ((k, v) in stringMap) {
            dest.writeString(k)
            dest.writeString(v)
        }
        dest.writeString(geoJson?.toString())
        dest.writeInt(refType)
        dest.writeLong(refId)
        dest.writeString(typeName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchResult> = object : Parcelable.Creator<SearchResult> {
            override fun createFromParcel(parcel: Parcel): SearchResult {
                val r = SearchResult(
                    parcel.readString() ?: "", parcel.readString(),
                    parcel.readDouble(), parcel.readDouble(), parcel.readString()
                )
                r.id = parcel.readLong()
                r.label = parcel.readString()
                r.position = parcel.readInt()
                r.distance = parcel.readFloat()
                r.phone = parcel.readString()
                r.openingHours = parcel.readString()
                val n = parcel.readInt()
                for (i in 0 until n) {
                    val k = parcel.readString() ?: ""
                    r.stringMap[k] = parcel.readString() ?: ""
                }
                parcel.readString()?.let { r.geoJson = JSONObject(it) }
                r.refType = parcel.readInt()
                r.refId = parcel.readLong()
                r.typeName = parcel.readString()
                return r
            }

            override fun newArray(size: Int): Array<SearchResult?> = arrayOfNulls(size)
        }
    }
}
