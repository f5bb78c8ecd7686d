package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Parcel
import android.os.Parcelable
import app.util.ErrorLog
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.MapFileStorage
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import geo.Identifiable
import java.util.UUID

/**
 * DB access.
 *
 * @param context the context to use.
 */
class BulkDownloadStore private constructor(context: Context) {

    companion object StoreCompanion : LazyValue<BulkDownloadStore, Context>(StoreCtorRef)

    private object StoreCtorRef : (Context) -> BulkDownloadStore {
        override fun invoke(context: Context): BulkDownloadStore {
            return BulkDownloadStore(context)
        }
    }

    class BulkDownloadDbHelper(context: Context) :
        SQLiteOpenHelper(context, "bulkdownloads.db", null, 11) {

        companion object {
            private const val CREATE_TABLE_SQL =
                "CREATE TABLE IF NOT EXISTS bulkdownloads (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "name  TEXT, " +
                        "type TEXT NOT NULL, " +
                        "pgr_desc TEXT, " +
                        "itemID INTEGER, " +
                        "tcId INTEGER, " + //tile cache/map layer id
                        "layerUUID TEXT, " + //tile cache/map layer UUID
                        "tcName TEXT, " +
                        "tcClassName TEXT, " +
                        "tcCachePath TEXT NOT NULL, " +
                        "fileExt TEXT NOT NULL, " +
                        "fileSfx TEXT, " +
                        "bbox TEXT, " +
                        "fromZoom INTEGER, " +
                        "toZoom INTEGER, " +
                        "baseScale DOUBLE, " +
                        "tileSize INTEGER, " +
                        "complete INTEGER NOT NULL, " +
                        "files_overall INTEGER, " +
                        "files_dl INTEGER, " +
                        "files_existing INTEGER, " +
                        "files_failed INTEGER, " +
                        "sizeBytes INTEGER, " +
                        "timestamp INTEGER);"
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE_SQL)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // key to increment DB-Version is int in super(...) constructor call!!!
            if (oldVersion < 10) {
                try {
                    db.beginTransaction()
                    val dbTableName = "bulkdownloads"
                    db.execSQL("DROP TABLE IF EXISTS $dbTableName")
                    db.execSQL(CREATE_TABLE_SQL)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion >= 10 && oldVersion < 11 && newVersion >= 11) {
                ErrorLog.logWithTag("Upgrading database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE bulkdownloads ADD COLUMN layerUUID TEXT;")
            }
        }
    }

    /**
     * Encapsulates a bulk download.
     */
    class BulkDownloadInfo : Parcelable, Identifiable {

        companion object {
            @JvmField
            val CREATOR = InfoCreator()
        }

        /**
         * The row id.
         */
        override var id: Long = 0L

        var layerId: Long = 0L

        /**
         * Reference to MapLayer (by UUID)
         */
        var layerUuid: String? = null

        var layerName: String? = null

        var layerClassName: String? = null

        var itemId: Long = -1L

        var type: String? = null

        var name: String? = null

        var description: String? = null

        var cachePath: String? = null

        var fileExt: String? = null

        var fileSuffix: String? = null

        var bbox: BoundingBox? = null

        var fromZoom = 0

        var toZoom = 0

        var tileSize = 0

        var baseScale: Float = 0f

        var timestamp: Long = 0

        var filesDownloaded: Long = 0L

        var filesExisting: Long = 0L

        var filesOverall: Long = 0L

        var sizeBytes: Long = 0L

        override fun describeContents(): Int {
            return 0
        }

        val isComplete: Boolean
            get() = filesExisting + filesDownloaded == filesOverall

        constructor()

        constructor(parcel: Parcel) {
            id = parcel.readLong()
            layerId = parcel.readLong()
            layerUuid = parcel.readString()
            layerName = parcel.readString()
            layerClassName = parcel.readString()
            itemId = parcel.readLong()
            type = parcel.readString()
            name = parcel.readString()
            description = parcel.readString()
            cachePath = parcel.readString()
            fileExt = parcel.readString()
            fileSuffix = parcel.readString()
            fromZoom = parcel.readInt()
            toZoom = parcel.readInt()
            tileSize = parcel.readInt()
            baseScale = parcel.readFloat()
            timestamp = parcel.readLong()
            filesDownloaded = parcel.readLong()
            filesExisting = parcel.readLong()
            filesOverall = parcel.readLong()
            sizeBytes = parcel.readLong()

            val bboxStr = parcel.readString()
            if (bboxStr != null) {
                bbox = BoundingBox.parse(bboxStr)
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeLong(layerId)
            parcel.writeString(layerUuid)
            parcel.writeString(layerName)
            parcel.writeString(layerClassName)
            parcel.writeLong(itemId)
            parcel.writeString(type)
            parcel.writeString(name)
            parcel.writeString(description)
            parcel.writeString(cachePath)
            parcel.writeString(fileExt)
            parcel.writeString(fileSuffix)
            parcel.writeInt(fromZoom)
            parcel.writeInt(toZoom)
            parcel.writeInt(tileSize)
            parcel.writeFloat(baseScale)
            parcel.writeLong(timestamp)
            parcel.writeLong(filesDownloaded)
            parcel.writeLong(filesExisting)
            parcel.writeLong(filesOverall)
            parcel.writeLong(sizeBytes)
            parcel.writeString(bbox?.toSerialString())
        }

        class InfoCreator : Parcelable.Creator<BulkDownloadInfo> {
            override fun createFromParcel(parcel: Parcel): BulkDownloadInfo {
                return BulkDownloadInfo(parcel)
            }

            override fun newArray(size: Int): Array<BulkDownloadInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    val database: SQLiteDatabase

    /**
     * Set this to be notified if a bulk download was removed or updated.
     */
    var eventListener: RouteChangeListener? = null

    init {
        val appCtx = context.applicationContext
        database = BulkDownloadDbHelper(appCtx).writableDatabase
    }

    /**
     * Inserts a new bulk download request to the database (not the actual bulk download!).
     *
     * @param ctx        the context to use.
     * @param type       the type of the given bulk download.
     * @param name       name to identify the bulk download.
     * @param desc       optional description for the bulk download.
     * @param mapLayer      the TC to use.
     * @param bbox       the bounding box of the area to download.
     * @param fromZoom   the start zoom level.
     * @param toZoom     the target zoom level.
     * @param baseScale  a base scale used for filtering tiles for download.
     * @param itemId     the id of the item associated with the request.
     * @param numOverall number of tiles/maps overall to download.
     * @param numDl      number of tiles/maps downloaded at the creation time.
     * @param numExisting number of tiles/maps already existing at the creation time.
     * @param numFailed  number of tiles/maps failed to download at the creation time.
     * @param sizeBytes  the size of the files downloaded as of now.
     * @return the unique id of the newly inserted bulk download or -1 on error.
     */
    @Synchronized
    fun insert(
        ctx: Context,
        type: String,
        name: String,
        desc: String?,
        mapLayer: TiledMapLayer,
        bbox: BoundingBox,
        fromZoom: Int,
        toZoom: Int,
        baseScale: Float,
        itemId: Long = -1L,
        numOverall: Long = -1L,
        numDl: Long = -1L,
        numExisting: Long = -1L,
        numFailed: Long = -1L,
        sizeBytes: Long = -1L
    ): Long {
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("type", type)
        cv.put("pgr_desc", desc ?: "")
        cv.put("tcId", mapLayer.lastModified)
        cv.put("layerUUID", mapLayer.fallbackUrl)
        cv.put("tileSize", mapLayer.tileSizePx)
        cv.put("tcName", mapLayer.getLocalizedName(ctx))
        cv.put("fileExt", mapLayer.imgFileExt ?: "")
        cv.put("tcClassName", mapLayer.javaClass.name)

        val cacheDbPath = MapFileStorage.getLayerDatabaseFile(ctx, mapLayer)!!.absolutePath
        cv.put("tcCachePath", cacheDbPath)
        cv.put("fromZoom", fromZoom)
        cv.put("toZoom", toZoom)
        cv.put("baseScale", baseScale)
        cv.put("itemID", itemId)
        cv.put("bbox", bbox.toSerialString())
        cv.put("files_dl", numDl)
        cv.put("files_existing", numExisting)
        cv.put("files_failed", numFailed)
        cv.put("files_overall", numOverall)
        cv.put("complete", if (numDl + numExisting >= numOverall) 1 else 0)
        cv.put("sizeBytes", sizeBytes)
        cv.put("timestamp", System.currentTimeMillis())
        val id = database.insert("bulkdownloads", "tcClassName", cv)

        return id
    }

    /**
     * Delete the bulk request with the given id.
     *
     * @param id the row id of the bulk request to get deleted.
     */
    @Synchronized
    fun delete(id: Long) {
        if (!database.isOpen) return
        val cnt = database.delete("bulkdownloads", "_id=?", arrayOf(id.toString()))
        if (cnt > 0) {
            eventListener?.onItemsDeleted(RouteChangeListener.ItemType.BLK_DOWNLOAD, longArrayOf(id))
        }
    }

    /**
     * Delete all the given bulk requests.
     *
     * @param ids the row ids of the bulk requests to get deleted.
     */
    @Synchronized
    fun deleteAll(ids: ArrayList<Long>?) {
        if (ids == null || ids.size == 0) return

        val numIds = ids.size
        val prcessedIds = LongArray(numIds)
        database.beginTransaction()
        try {
            repeat(numIds) {
                val rowId = ids[it]
                database.delete("bulkdownloads", "_id=?", arrayOf(rowId.toString()))
                prcessedIds[it] = rowId
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        eventListener?.onItemsDeleted(RouteChangeListener.ItemType.BLK_DOWNLOAD, prcessedIds)
    }

    /**
     * Get a bulk request by row id.
     *
     * @param id the row id of the bulk request to get.
     * @return the bulk request or null.
     */
    @Synchronized
    fun getById(id: Long): BulkDownloadInfo? {
        val items = query("_id=?", arrayOf(id.toString()))
        if (items != null && items.isNotEmpty()) {
            return items[0]
        }
        return null
    }

    /**
     * Queries for bulk requests.
     *
     * @param selection    the selection query.
     * @param selectionArg the values arguments of the SQL query.
     * @param orderby      the order by option.
     * @return the list of found bulk requests - could be empty or null on error.
     */
    @Synchronized
    fun query(
        selection: String? = null,
        selectionArg: Array<String>? = null,
        orderby: String = "timestamp DESC"
    ): ArrayList<BulkDownloadInfo>? {
        val result = ArrayList<BulkDownloadInfo>()
        try {
            val projection = arrayOf(
                "_id",
                "name",
                "pgr_desc",
                "tcId",
                "layerUUID",
                "tcName",
                "tcClassName",
                "itemID",
                "type",
                "tcCachePath",
                "fileExt",
                "fileSfx",
                "bbox",
                "fromZoom",
                "toZoom",
                "baseScale",
                "tileSize",
                "timestamp",
                "files_dl",
                "files_existing",
                "files_overall",
                "sizeBytes"
            )

            database.query(
                "bulkdownloads",
                projection, selection,
                selectionArg, null, null, orderby
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val info = BulkDownloadInfo()
                    info.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                    info.name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                    info.description = cursor.getString(cursor.getColumnIndexOrThrow("pgr_desc"))
                    info.layerId = cursor.getLong(cursor.getColumnIndexOrThrow("tcId"))
                    info.layerUuid = cursor.getString(cursor.getColumnIndexOrThrow("layerUUID"))
                    info.layerName = cursor.getString(cursor.getColumnIndexOrThrow("tcName"))
                    info.layerClassName = cursor.getString(cursor.getColumnIndexOrThrow("tcClassName"))
                    info.itemId = cursor.getLong(cursor.getColumnIndexOrThrow("itemID"))
                    info.type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
                    info.cachePath = cursor.getString(cursor.getColumnIndexOrThrow("tcCachePath"))
                    info.fileExt = cursor.getString(cursor.getColumnIndexOrThrow("fileExt"))
                    info.fileSuffix = cursor.getString(cursor.getColumnIndexOrThrow("fileSfx"))
                    val bboxStr = cursor.getString(cursor.getColumnIndexOrThrow("bbox"))
                    if (bboxStr != null) info.bbox = BoundingBox.parse(bboxStr)
                    info.fromZoom = cursor.getInt(cursor.getColumnIndexOrThrow("fromZoom"))
                    info.toZoom = cursor.getInt(cursor.getColumnIndexOrThrow("toZoom"))
                    info.tileSize = cursor.getInt(cursor.getColumnIndexOrThrow("tileSize"))
                    info.baseScale = cursor.getFloat(cursor.getColumnIndexOrThrow("baseScale"))
                    info.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
                    info.filesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow("files_dl"))
                    info.filesExisting = cursor.getLong(cursor.getColumnIndexOrThrow("files_existing"))
                    info.filesOverall = cursor.getLong(cursor.getColumnIndexOrThrow("files_overall"))
                    info.sizeBytes = cursor.getLong(cursor.getColumnIndexOrThrow("sizeBytes"))

                    result.add(info)
                }
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            return null
        }

        return result
    }

    /**
     * Queries for the ids of bulk requests.
     *
     * @param selection the selection query.
     * @param whereArgs the values arguments of the SQL query.
     * @return the list of ids of found bulk requests - could be empty or null on error.
     */
    @Synchronized
    fun queryIds(
        selection: String,
        whereArgs: Array<String>,
    ): ArrayList<Long>? {
        val result = ArrayList<Long>()
        try {
            val projection = arrayOf(
                "_id",
                "name",
                "tcId",
                "itemID",
                "type",
                "tcCachePath",
                "fileExt",
                "fileSfx",
                "bbox",
                "fromZoom",
                "toZoom",
                "baseScale",
                "tileSize"
            )

            database.query(
                "bulkdownloads",
                projection,
                selection,
                whereArgs,
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
                    } while (cursor.moveToNext())
                }
            } ?: return null
        } catch (e: Exception) {
            ErrorLog.logException(e)
            return null
        }

        return result
    }

    /**
     * Return the [TiledMapLayer] associated with the given [BulkDownloadInfo].
     *
     * @param ctx the context to use.
     * @param cachedMapInfo the [BulkDownloadInfo] the TC relates to.
     * @return the [TiledMapLayer] or null if no matching layer was found.
     */
    fun getMapLayer(ctx: Context, cachedMapInfo: BulkDownloadInfo): TiledMapLayer? {
        val layerRepository = MapSettings.getSpecifics(ctx).getLegend(ctx)
        val layerUuid = cachedMapInfo.layerUuid
        if (null != layerUuid) {
            val layer =
                layerRepository.getTiledMapLayer(ctx, LayerRepository.LayerId(UUID.fromString(layerUuid)))
            if (null != layer) {
                return layer
            }
        }

        val layer =
            layerRepository.getTiledMapLayer(ctx, LayerRepository.LayerId(cachedMapInfo.layerId))
        if (null != layer) {
            return layer
        }

        cachedMapInfo.layerClassName ?: return null

        // Fallback: attempt to find the layer via its class name.
        layerRepository.queryLayerInfos(
            "class=?",
            arrayOf(cachedMapInfo.layerClassName!!)
        ).let {
            if (it.size == 1) {
                return layerRepository.getTiledMapLayer(
                    ctx,
                    LayerRepository.LayerId(it.first().id)
                )
            }
        }

        return null
    }

    /**
     * Checks if the bulk download with the given id exists and if it has downloaded files.
     *
     * @param id the bulk download id.
     * @return true if the bulk download has files on disk, false if not.
     */
    fun hasDownloadedFiles(id: Long): Boolean {
        val info = getById(id) ?: throw IllegalArgumentException("The given bulk download does not exist!")
        return (info.filesDownloaded + info.filesExisting) > 0L
    }

    /**
     * Updates the provided bulk request id.
     *
     * @param ctx             the context to use.
     * @param bulkRequestId   the bulk request id.
     * @param desc            optional description for the bulk download.
     * @param tcInfo          the TiledMapLayer to use.
     * @param fromZoom        the start zoom level.
     * @param toZoom          the target zoom level.
     * @param numOverall      number of tiles/maps overall to download.
     * @param numDownloaded   number of tiles/maps downloaded at the creation time.
     * @param numExisting     number of tiles/maps already existing at the creation time.
     * @param numFailed       number of tiles/maps failed to download at the creation time.
     * @param downloadedBytes the size of the files downloaded as of now.
     */
    @Synchronized
    fun updateProgress(
        ctx: Context,
        bulkRequestId: Long,
        desc: String?,
        tcInfo: TiledMapLayer,
        fromZoom: Int, toZoom: Int,
        numOverall: Long,
        numDownloaded: Long,
        numExisting: Long,
        numFailed: Long,
        downloadedBytes: Long
    ) {
        val values = ContentValues()
        values.put("fromZoom", fromZoom)
        values.put("toZoom", toZoom)
        values.put("pgr_desc", desc ?: "")

        val cacheDB = tcInfo.let { MapFileStorage.getLayerDatabaseFile(ctx, tcInfo) }
        if (null != cacheDB) values.put("tcCachePath", cacheDB.absolutePath)
        values.put("files_dl", numDownloaded)
        values.put("files_existing", numExisting)
        values.put("files_failed", numFailed)
        values.put("files_overall", numOverall)
        values.put("complete", if (numDownloaded + numExisting == numOverall) 1 else 0)
        values.put("sizeBytes", downloadedBytes)
        values.put("timestamp", System.currentTimeMillis())
        database.update("bulkdownloads", values, "_id=?", arrayOf(bulkRequestId.toString()))
    }

    /**
     * Update the values of the bulk download with the given row id in the database.
     *
     * @param id     the row id of the bulk download to update.
     * @param values the values to update.
     * @return the number of rows that got updated in the database.
     */
    @Synchronized
    fun updateValues(id: Long, values: ContentValues): Int {
        val updatedRowCount = database.update(
            "bulkdownloads",
            values, "_id=?", arrayOf(id.toString())
        )
        if (updatedRowCount > 0) {
            eventListener?.onItemsChanged(RouteChangeListener.ItemType.BLK_DOWNLOAD, longArrayOf(id))
        }
        return updatedRowCount
    }

    /**
     * Finds overlapping bulk requests by id.
     *
     * @param blkReqId the requests id to be checked for overlapping requests.
     * @return the IDs of any overlapped requests with the passed in DB record, or null if there are none
     */
    fun findOverlappingIds(blkReqId: Long): LongArray? {
        val info = getById(blkReqId)
            ?: throw IllegalArgumentException("The given bulk download does not exist!")
        val foundIds = ArrayList<Long>()
        val tbl = query("tcCachePath=? AND _id!=?", arrayOf(info.cachePath!!, blkReqId.toString()))
        if (tbl != null && tbl.size > 0) {
            tbl.forEach {
                if (it.bbox!!.intersects(info.bbox!!)) foundIds.add(it.id)
            }
        }

        return if (foundIds.size > 0) foundIds.toLongArray() else null
    }
}
