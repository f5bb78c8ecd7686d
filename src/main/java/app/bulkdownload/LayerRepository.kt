/*
 * Defines the contract for reading and changing map layers, each keyed by a LayerId that pairs a
 * numeric id with an optional UUID and can be passed through Android Parcels. Implementations set
 * visibility, lock, opacity and enabled state, look up or open TiledMapLayer objects, insert
 * tile-cache layers, and remove or export them. The companion's queryAllLayers calls
 * queryLayerInfos with no selection and the default sort.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.ErrorHandler
import com.miberen.mapapp.TiledMapLayer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo.BoundingBox
import org.json.JSONException
import java.io.File
import java.util.UUID

interface LayerRepository {

    /**
     * As a data class, equality and hashing cover both fields, so LayerId(5) with a UUID and
     * LayerId(5) without one are different keys.
     */
    data class LayerId(val longId: Long, val uuid: UUID? = null) : Parcelable {

        /**
         * Builds an id known only by its UUID; the numeric part is set to -1.
         */
        constructor(layerUUID: UUID) : this(-1L, layerUUID)

        companion object CREATOR : Parcelable.Creator<LayerId> {

            // Delegates to the Parcel constructor, which reads the fields in the order
            // writeToParcel wrote them.
            override fun createFromParcel(parcel: Parcel): LayerId {
                return LayerId(parcel)
            }

            override fun newArray(size: Int): Array<LayerId?> {
                return arrayOfNulls(size)
            }

            // Takes the numeric part from lastModified and the UUID from fallbackUrl; a
            // fallbackUrl that is not a UUID string makes UUID.fromString throw
            // IllegalArgumentException.
            fun fromMapLayer(mapLayer: TiledMapLayer): LayerId {
                return LayerId(
                    mapLayer.lastModified,
                    mapLayer.fallbackUrl?.let { UUID.fromString(it) }
                )
            }

            // A null uuid gives a null UUID; a malformed one throws IllegalArgumentException.
            fun fromLayerInfo(layerInfo: LayerDatabase.LayerRecord): LayerId {
                return LayerId(layerInfo.id, layerInfo.uuid?.let { UUID.fromString(it) })
            }

            // Same result as fromLayerInfo for the same record.
            fun fromLayerRecord(layerRecord: LayerDatabase.LayerRecord): LayerId = fromLayerInfo(layerRecord)

            /**
             * Factory method.
             */
            fun create(longId: Long, uuidString: String?): LayerId {
                return LayerId(longId, uuidString?.let {
                    UUID.fromString(it)
                })
            }

            // Null in gives null out, which matches writeToParcel writing null when the UUID is
            // missing.
            fun parseUuid(uuidString: String?): UUID? {
                return uuidString?.let { UUID.fromString(it) }
            }
        }

        /**
         * Reads the long first and then the string, mirroring writeToParcel; changing the order on
         * only one side would corrupt every id read back from a Parcel.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parseUuid(parcel.readString())
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(longId)
            parcel.writeString(uuid?.toString())
        }

        /**
         * 0 because a LayerId holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

    }

    fun setLayerVisible(layerId: LayerId, visible: Boolean)

    fun setLayerLocked(layerId: LayerId, locked: Boolean)

    fun isLayerPresent(layerId: LayerId): Boolean

    fun setLayerOpacity(layerId: LayerId, opacity: Float)

    fun setLayerEnabled(layerId: LayerId, enabled: Boolean)

    fun getLayerInfo(layerId: LayerId): LayerDatabase.LayerRecord?

    fun getTiledMapLayerByName(
        ctx: Context,
        name: String,
        fileCache: ErrorHandler?
    ): TiledMapLayer?

    fun getTiledMapLayer(
        ctx: Context,
        layerId: LayerId,
        fileCache: ErrorHandler? = null
    ): TiledMapLayer?

    fun openTiledMapLayer(
        ctx: Context,
        layerId: LayerId,
        online: Boolean = false,
        fileCache: ErrorHandler? = null
    ): TiledMapLayer?

    fun fillContentValues(layerId: LayerId, vals: ContentValues)

    /**
     * sortOrder defaults to "_id ASC"; queryAllLayers relies on this default and passes null for
     * both selection and arguments.
     */
    fun queryLayerInfos(
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String? = "_id ASC"
    ): java.util.ArrayList<LayerDatabase.LayerRecord>

    fun registerLayerListener(listener: TiledMapLayer.TileLoadListener?)

    /**
     * Returns info about the new layer.
     */
    @Throws(JSONException::class)
    fun insertTileCacheLayer(
        ctx: Context,
        tileCacheBase: CustomTileCacheInfo,
        bulkDownload: Boolean,
        external: Boolean,
        bounds: BoundingBox?
    ): LayerDatabase.LayerRecord?

    fun removeLayer(layerId: LayerId)

    fun exportLayerFile(file: File): File?

    companion object {
        /** All layers of [repository]. */
        fun queryAllLayers(repository: LayerRepository): java.util.ArrayList<LayerDatabase.LayerRecord> =
            repository.queryLayerInfos(null, null)
    }
}
