/*
 * Stores map shapes and their folder-like collections in an SQLite database, together with one
 * optional PNG thumbnail per shape. Queries go through queryShapeInfos, which turns each row into
 * a TimedTrackPoint. GeoJSON payloads are gzip-compressed on insert once they reach a size
 * threshold, and loadFeatureCollection uses the row's compressed flag to decode them. All methods
 * share the single writable database opened in the constructor. Multi-row changes run in one
 * transaction, so they commit or roll back together.
 */
package app.bulkdownload

import collection.SortedShapeSet
import layer.MapLayerSpec
import android.content.ContentValues
import android.content.Context
import android.database.CursorWindow
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import androidx.preference.PreferenceManager
import app.render.GeometryCollection
import app.track.Exporter
import app.track.GeoJsonReader
import app.track.GeoJsonWriter
import app.track.KmlExporter
import app.util.ErrorLog
import app.util.GeoUtils
import app.util.ScreenUtils
import app.util.gunzip
import app.util.gzip
import com.miberen.mapapp.AtlTileCacheInfo
import com.miberen.mapapp.DatabaseHolder
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileExportUtils
import com.miberen.mapapp.FileExportUtils.ExportFormat
import com.miberen.mapapp.ShapeDatabaseAccess
import com.miberen.mapapp.TimedTrackPoint
import com.miberen.mapapp.ShapeStoreListener
import com.miberen.mapapp.TiledMapLayer
import app.bulkdownload.LayerRepository.LayerId
import geo.BoundingBox
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Field
import java.util.ArrayList
import java.util.UUID
import kotlin.math.min

class ShapeStore private constructor(context: Context) : DatabaseProvider, ShapeDatabaseAccess, ShapeStoreListener {

    companion object : DatabaseHolder<ShapeStore, Context>(::ShapeStore) {

        /** This holder (callers write ShapeStore.factory.getInstance / createLayer). */
        val factory: ShapeStore.Companion
            get() = this

        /**
         * Builds a [MapLayerSpec] for the given collection on the stored tile layer,
         * falling back to OSM Mapnik if none is found.
         */
        fun createLayer(ctx: Context, ftCollection: GeometryCollection): MapLayerSpec {
            // The layer id comes from default shared preferences; -1 is used when no layer was
            // ever stored, and then the lookup below is expected to return null so the OSM Mapnik
            // fallback applies.
            val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
            val tileLayerId = sp.getLong("map.layer.id", -1L)
            val tileCacheInfo: TiledMapLayer = LayerDatabase.getInstance(ctx).getTiledMapLayer(ctx, LayerId(tileLayerId)
            ) ?: AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()

            val bbox = ftCollection.getBoundingBox()
            val sb = ScreenUtils.getScreenBounds(ctx)
            // The zoom is fitted to a square of the shorter screen side, so the shape fits in
            // either orientation; for example, a 1080x1920 screen gives a 1080x1080 target.
            val size = min(sb.height(), sb.width())
            val zoom = GeoUtils.findZoomLevel(bbox, size, size)
            val center = bbox.getCenter()

            return MapLayerSpec(tileCacheInfo, center, zoom)
        }
    }

    override fun listChildrenOf(parentId: Long): List<TimedTrackPoint> {
        // Delegates to the private listChildren, which orders collections before plain shapes.
        return listChildren(parentId)
    }

    override fun moveItemsToParent(itemIDs: LongArray, newParentId: Long) {
        // Every parent update runs in one transaction; if any update throws, endTransaction runs
        // without setTransactionSuccessful and all moves are rolled back.
        with(getDatabase()) {
            beginTransaction()
            try {
                itemIDs.forEach { itemId ->
                    val values = ContentValues()
                    values.put("parentId", newParentId)
                    update("shapes", values, "_id=?", arrayOf(itemId.toString()))
                }

                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Creates a row that acts as a folder: itemType 1 marks it as a collection, and it has no
     * GeoJSON or bbox. Returns the new row id, or -1 if the insert throws.
     */
    override fun createCollection(ctx: Context, name: String): Long {
        try {
            val db = getDatabase()
            val cv = ContentValues()
            cv.put("uuid", UUID.randomUUID().toString())
            cv.put("name", name)
            cv.put("time", System.currentTimeMillis())
            cv.put("itemType", 1)

            return db.insertOrThrow("shapes", "name", cv)
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
            return -1L
        }
    }

    override fun getDatabase(): SQLiteDatabase {
        // Always the same connection, opened once when the singleton was built.
        return db
    }

    override fun export(
        ctx: Context,
        format: ExportFormat,
        toDir: File,
        fileName: String?,
        itemIDs: LongArray
    ): File? {
        // Only the first id is exported; the remaining ids are ignored. Returns null when the
        // array is empty, the row is missing, or the collection cannot be loaded.
        itemIDs.firstOrNull()?.let { firstId ->
            val shapeInfo = getShapeById(firstId) ?: return null
            // Without a caller-supplied name the file is named from the row id, e.g. id 42 becomes
            // "Shape_42" plus the format's extension.
            val baseName = if (fileName != null) FileExportUtils.withExtension(fileName, format) else FileExportUtils.withExtension("Shape_${shapeInfo.id}", format)
            val out = File(toDir, baseName)
            loadFeatureCollection(ctx, firstId)?.let { ftCol ->
                val exporter: Exporter = when (format) {
                    // KML gets its own exporter; every other format falls back to GeoJSON.
                    ExportFormat.KML -> KmlExporter()
                    else -> GeoJsonWriter()
                }
                return exporter.export(ctx, out, ftCol)
            }
        }
        return null
    }

    /**
     * Opened with the application context, so the singleton does not keep the caller's context
     * alive. Initialised before the init block below because property initialisers and init blocks
     * run in declaration order.
     */
    private val db: SQLiteDatabase = ShapeDbHelper(context.applicationContext).writableDatabase

    private val compressionEnabled: Boolean = true

    // Minimum number of bytes from which the data gets compressed
    private val compressThreshold = 1024L

    /**
     * Schema version 2. Fresh installs get both tables from onCreate, while version-1 databases
     * only gain the thumbnail table in onUpgrade.
     */
    class ShapeDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "shapes.db", null, 2) {

        private val thumbTableSql = "CREATE TABLE IF NOT EXISTS shape_thumbs " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, shapeId INTEGER, thumb_blob BLOB)"

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS shapes " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "uuid TEXT, " +
                    "name TEXT, " +
                    "desc TEXT," +
                    "time INTEGER," +
                    "cLat DOUBLE, " +
                    "cLon DOUBLE," +
                    "bbox TEXT, " +
                    "geojson_blob BLOB," +
                    "compressed INTEGER DEFAULT 0," +
                    "isPinned INTEGER DEFAULT 0," +
                    "parentId INTEGER DEFAULT -1," +
                    "itemType INTEGER DEFAULT 0)"
            )
            // shape_thumbs is keyed by shapeId rather than by a foreign key, so deleting a shape
            // does not remove its thumbnail automatically; deleteShapeInfos clears it explicitly.
            db.execSQL(thumbTableSql)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2 && newVersion >= 2) {
                // IF NOT EXISTS in the shared statement keeps this harmless if the table is
                // already there.
                db.execSQL(thumbTableSql)
            }
        }
    }

    init {
        // Change the default cursor window size to 16MB so that large GeoJSON blobs can be read
        try {
            // Sets the cursor window size through reflection on a non-public CursorWindow field.
            // If the field is missing or inaccessible, the exception is only logged and the
            // platform default stays in force.
            val sCursorWindowSize: Field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
            sCursorWindowSize.isAccessible = true
            sCursorWindowSize.set(null, 16 * 1024 * 1024)
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }
    }

    /**
     * Lets SortedShapeSet treat two items as equal when their row ids match, so a child listed
     * both directly and under its parent is added once. Both arguments are cast, so any other type
     * throws ClassCastException.
     */
    private class ShapeIdComparator : SortedShapeSet.ItemComparator {
        override fun areEqual(o0: Any?, o1: Any?): Boolean {
            return sameId(o0 as TimedTrackPoint, o1 as TimedTrackPoint)
        }

        /**
         * Returns `true` if both represent the same [TimedTrackPoint].
         * */
        fun sameId(o0: TimedTrackPoint, o1: TimedTrackPoint): Boolean = o0.id == o1.id
    }

    /**
     * Removes only the thumbnail rows for the given ids. When called from deleteShapeInfos it runs
     * as a nested transaction, so it commits or rolls back with the outer shape deletions.
     */
    private fun deleteShapesByIds(list: List<Long>) {
        if (list.isEmpty()) return
        with(getDatabase()) {
            beginTransaction()
            try {
                for (id in list) {
                    delete("shape_thumbs", "shapeId=?", arrayOf(id.toString()))
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    private fun getShapeById(rowId: Long): TimedTrackPoint? {
        // Reuses the general query path, so a missing id simply yields an empty list and null
        // here.
        val items = queryShapeInfos(whereClause = "_id =?", whereArgs = arrayOf(rowId.toString()))
        return items.firstOrNull()
    }

    /**
     * Runs a query for [TimedTrackPoint] using the passed parameters.
     */
    fun queryShapeInfos(
        whereClause: String?,
        whereArgs: Array<String>?,
        orderBy: String? = "itemType DESC",
        limit: String? = null
    ): ArrayList<TimedTrackPoint> {
        val list = ArrayList<TimedTrackPoint>()
        try {
            val db = getDatabase()
            val projection = arrayOf("_id", "name", "desc", "time", "isPinned", "cLat", "cLon", "bbox", "parentId", "itemType")

            // Callers that explicitly pass null get newest-first ordering. The default "itemType
            // DESC" lists collections (type 1) before plain shapes (type 0).
            val orderByStr = orderBy ?: "_id DESC"

            val cursor = db.query(
                "shapes",
                projection,
                whereClause,
                whereArgs,
                null,
                null,
                orderByStr,
                limit
            )

            // If any row fails to read, the exception is caught below and the rows collected so
            // far are still returned.
            cursor.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                    val name = c.getString(c.getColumnIndexOrThrow("name"))
                    val desc = c.getString(c.getColumnIndexOrThrow("desc"))
                    val time = c.getLong(c.getColumnIndexOrThrow("time"))
                    val cLat = c.getDouble(c.getColumnIndexOrThrow("cLat"))
                    val cLon = c.getDouble(c.getColumnIndexOrThrow("cLon"))
                    val type = c.getInt(c.getColumnIndexOrThrow("itemType"))

                    val loc = Location("")
                    loc.setLatitude(cLat)
                    loc.setLongitude(cLon)

                    // itemType 1 marks a collection; it becomes the selectable flag, which
                    // deleteShapeInfos later uses to find collections whose children must also be
                    // deleted.
                    val shapeInfo = TimedTrackPoint(id, name, time, desc, type == 1)
                    shapeInfo.location = loc
                    shapeInfo.selectable = type == 1
                    shapeInfo.parentId = c.getLong(c.getColumnIndexOrThrow("parentId"))
                    // The stored isPinned column is exposed as hasChildren; updatePinnedState
                    // writes hasChildren back into the same column, so the value round-trips.
                    shapeInfo.hasChildren = c.getInt(c.getColumnIndexOrThrow("isPinned")) > 0
                    list.add(shapeInfo)
                }
            }
        } catch (ex: Exception) {
            ErrorLog.logExceptionWithTag(ex)
        }
        return list
    }

    private fun listChildren(parentId: Long): ArrayList<TimedTrackPoint> {
        return queryShapeInfos(
            whereClause = "parentId =?",
            whereArgs = arrayOf(parentId.toString())
        )
    }

    /**
     * Insert a shape
     *
     * @param data  The data (geoJSON).
     * @param bbox  The bounding box.
     * @param name  The name.
     * @param desc  The description; may be null.
     *
     * @return  Returns the rowid of the inserted row.
     */
    private fun insertShape(data: String, bbox: BoundingBox, name: String, desc: String?): Long {
        val cv = ContentValues().apply {
            put("uuid", UUID.randomUUID().toString())
            put("name", name)
            desc?.let {
                put("desc", it)
            }
            put("time", System.currentTimeMillis())
            val center = bbox.getCenter()
            put("cLat", center.latitude)
            put("cLon", center.longitude)
            put("bbox", bbox.toSerialString())

            val jsonBytes = data.toByteArray(Charsets.UTF_8)
            // The payload is compressed only when compression is enabled and the UTF-8 byte length
            // reaches compressThreshold. The compressed flag stored below is the only way readers
            // know to gunzip.
            val useCompression = compressionEnabled && jsonBytes.size >= compressThreshold

            if (useCompression) {
                put("geojson_blob", jsonBytes.gzip())
            } else {
                put("geojson_blob", jsonBytes)
            }

            put("compressed", if (useCompression) 1 else 0)
        }

        val db = getDatabase()
        // Uses insert, not insertOrThrow, so a failed insert returns -1 instead of throwing.
        return db.insert("shapes", "name", cv)
    }

    /**
     * Delete the items identified by the given [TimedTrackPoint].
     */
    fun deleteShapeInfos(items: List<TimedTrackPoint>?) {
        // Collections (selectable items) go into positions, and all other items go into the
        // id-deduplicated set.
        if (items.isNullOrEmpty()) return

        val positions = ArrayList<TimedTrackPoint>()
        val sortedSet = SortedShapeSet<TimedTrackPoint>(ShapeIdComparator())
        items.forEach { item ->
            if (item.selectable) {
                positions.add(item)
            } else {
                sortedSet.add(item)
            }
        }

        // Children are listed for one level below each collection. For example, deleting
        // collection 5 (children 7 and 8) together with shape 9 gives a set {9, 7, 8} and
        // positions {5}.
        if (positions.isNotEmpty()) {
            positions.forEach {
                val children = listChildren(it.id)
                if (children.isNotEmpty()) sortedSet.addAll(children)
            }
        }

        val deletedIDs = ArrayList<Long>()

        with(getDatabase()) {
            beginTransaction()
            try {
                // Children and plain shapes are deleted first, then the collections. Every removed
                // id is collected so the thumbnails can be cleared in the same transaction.
                sortedSet.forEach {
                    delete("shapes", "_id=?", arrayOf(it.id.toString()))
                    deletedIDs.add(it.id)
                }

                positions.forEach {
                    delete("shapes", "_id=?", arrayOf(it.id.toString()))
                    deletedIDs.add(it.id)
                }

                deleteShapesByIds(deletedIDs)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Load the [GeometryCollection] for the given _id.
     */
    fun loadFeatureCollection(ctx: Context, _id: Long): GeometryCollection? {
        try {
            // The metadata row is read first and attached as the collection's owner, so callers
            // get the name and id along with the geometry.
            val meta = getShapeById(_id)
            val db = getDatabase()
            db.query(
                "shapes",
                arrayOf("_id", "compressed", "geojson_blob"),
                "_id=?",
                arrayOf(_id.toString()),
                null,
                null,
                null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val compressed = cursor.getInt(cursor.getColumnIndexOrThrow("compressed")) > 0
                    val blob = cursor.getBlob(cursor.getColumnIndexOrThrow("geojson_blob"))
                    val jsonString = if (compressed) {
                        // Rows stored with compressed = 1 hold gzip bytes and must be unzipped
                        // before decoding; raw rows are decoded as UTF-8 directly.
                        blob.gunzip().toString(Charsets.UTF_8)
                    } else {
                        String(blob, Charsets.UTF_8)
                    }

                    return GeoJsonReader(ctx).parse(ctx, jsonString).apply {
                        owner = meta
                    }
                }
            }
        } catch (oom: OutOfMemoryError) {
            ErrorLog.logExceptionWithTag(oom)
        }
        return null
    }

    /**
     * Returns a list of pinned [TimedTrackPoint] items.
     */
    fun getPinnedShapes(): List<TimedTrackPoint> {
        // Matches rows whose isPinned was stored as 1, which is how updatePinnedState writes a
        // true hasChildren.
        return queryShapeInfos(
            whereClause = "isPinned ==?",
            whereArgs = arrayOf("1")
        )
    }

    /**
     * Returns the [TimedTrackPoint] items for the given ids, skipping ids that are not found.
     */
    fun getShapesByIds(ids: LongArray): List<TimedTrackPoint> {
        val list = ArrayList<TimedTrackPoint>()
        with(getDatabase()) {
            // The lookups share one transaction. A failure partway is logged and the transaction
            // still completes, returning the shapes found before the failure.
            beginTransaction()
            try {
                try {
                    for (id in ids) {
                        getShapeById(id)?.let { list.add(it) }
                    }
                } catch (e: Exception) {
                    ErrorLog.logExceptionWithTag(e)
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        return list
    }

    /**
     * Count the number or rows in the database.
     */
    fun countShapes(): Long {
        try {
            // Counts every row, including collection rows. Returns -1 if the statement fails.
            val statement = getDatabase().compileStatement("SELECT COUNT(_id) FROM shapes")
            return statement.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }

        return -1
    }

    fun countChildren(parentId: Long): Int {
        try {
            // Counts direct children only; parentId -1 counts top-level rows. Returns -1 on
            // failure.
            val statement = getDatabase().compileStatement("SELECT COUNT(_id) FROM shapes " +
                    "WHERE parentId=${parentId}")
            return statement.use { it.simpleQueryForLong().toInt() }
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }

        return -1
    }

    fun loadThumbnail(shapeId: Long): Bitmap? {
        try {
            val db = getDatabase()
            val query = db.query("shape_thumbs", arrayOf("shapeId", "thumb_blob"), "shapeId=?", arrayOf(shapeId.toString()), null, null, null)
            query.use { c ->
                if (c.moveToFirst()) {
                    val blob = c.getBlob(c.getColumnIndexOrThrow("thumb_blob"))
                    if (blob != null) {
                        // Returns null when there is no thumbnail row, the blob is null, or the
                        // bytes cannot be decoded as a bitmap.
                        return BitmapFactory.decodeStream(ByteArrayInputStream(blob))
                    }
                }
            }
        } catch (ex: Exception) {
            ErrorLog.logExceptionWithTag(ex)
        }
        return null
    }

    fun importFeatureCollections(ctx: Context, ftCollections: List<GeometryCollection>, parentName: String?): List<Long> {
        if (ftCollections.isEmpty()) return emptyList()

        // The parent collection is created before and outside the import transaction. If its
        // creation fails it returns -1, and the imported shapes keep the default parentId -1,
        // making them top-level.
        val parentId = parentName?.let { createCollection(ctx, it) } ?: -1L

        val result = ArrayList<Long>()
        with(getDatabase()) {
            beginTransaction()
            try {
                ftCollections.forEach { ftCol ->
                    val owner = ftCol.owner ?: return@forEach
                    val bb = ftCol.getBoundingBox()

                    val cv = ContentValues().apply {
                        put("uuid", UUID.randomUUID().toString())
                        put("name", owner.name)
                        owner.label?.let { desc ->
                            put("desc", desc)
                        }

                        put("time", System.currentTimeMillis())
                        val center = bb.getCenter()
                        put("cLat", center.latitude)
                        put("cLon", center.longitude)
                        put("bbox", bb.toSerialString())
                        val data = ftCol.toGeoJson().toString()
                        val jsonBytes = data.toByteArray(Charsets.UTF_8)
                        // Uses the same compression rule as insertShape, so loadFeatureCollection
                        // decodes imported and inserted rows the same way.
                        val useCompression = compressionEnabled && jsonBytes.size >= compressThreshold
                        if (useCompression) {
                            put("geojson_blob", jsonBytes.gzip())
                        } else {
                            put("geojson_blob", jsonBytes)
                        }
                        put("compressed", if (useCompression) 1 else 0)
                        if (parentId != -1L) {
                            put("parentId", parentId)
                        }
                    }

                    // A failed insert returns -1 here, and that -1 is still added to the result.
                    val id = getDatabase().insert("shapes", "name", cv)

                    result.add(id)
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        return result
    }

    /**
     * Insert a [GeometryCollection] into the DB.
     *
     * @param featureCollection The [GeometryCollection]
     * @param name The name of the collection
     * @param dataLoc Optional text stored as the description of the shape.
     *
     * @return long The _id of the inserted row.
     */
    fun insertFeatureCollection(featureCollection: GeometryCollection, name: String, dataLoc: String? = null): Long {
        // The collection is serialised to a GeoJSON string, then stored with its bounding-box
        // centre and an optional description.
        val data = featureCollection.toGeoJson().toString()
        return insertShape(data, featureCollection.getBoundingBox(), name, dataLoc)
    }

    /**
     * Saves a thumb-nail for the [GeometryCollection] identified by the passed _id
     */
    fun saveThumbnail(_id: Long, bmp: Bitmap) {
        // -1 is the id the insert methods return on failure, so no thumbnail is stored for a
        // failed insert.
        if (_id == -1L) return

        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)

        val cv = ContentValues().apply {
            put("shapeId", _id)
            put("thumb_blob", stream.toByteArray())
        }
        // Deleting before inserting leaves at most one thumbnail per shapeId when both calls
        // succeed.
        getDatabase().delete("shape_thumbs", "shapeId=?", arrayOf(_id.toString()))
        getDatabase().insert("shape_thumbs", null, cv)
    }

    /**
     * Saves the pinned state of the item.
     */
    fun updatePinnedState(shapeInfo: TimedTrackPoint) {
        val values = ContentValues()
        // A Boolean in ContentValues is stored as 1 or 0, which getPinnedShapes and
        // queryShapeInfos read back.
        values.put("isPinned", shapeInfo.hasChildren)
        getDatabase().update("shapes", values, "_id=?", arrayOf(shapeInfo.id.toString()))
    }

    /**
     * Rename the [GeometryCollection].
     */
    fun renameShape(shapeId: Long, name: String, desc: String) {
        val cv = ContentValues().apply {
            put("name", name)
            put("desc", desc)
            // Renaming also refreshes the timestamp. The description is always overwritten, even
            // with an empty string.
            put("time", System.currentTimeMillis())
        }
        val db = getDatabase()
        db.update("shapes", cv, "_id=?", arrayOf(shapeId.toString()))
    }
}
