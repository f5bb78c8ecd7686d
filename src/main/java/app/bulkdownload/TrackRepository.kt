/*
 * Keeps GPS tracks in a local SQLite database: a tracks table of summaries and folders, a
 * trackpoints table of positions, a tracksegments table that splits a track's points into
 * inclusive _id ranges, and two tables of simplified shapes for fast drawing. A live recording is
 * written point by point under the fixed track id 64558. markSegmentEnd closes ranges of that
 * recording, and saveRecordedTrack moves all of its rows to a new tracks row. Imports parse a file
 * into Track objects and insert them, inside a folder when there are several. Reads rebuild Track
 * objects from the segment ranges. Deletes and updates notify registered RouteChangeListeners.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.Uri
import androidx.core.database.sqlite.transaction
import androidx.fragment.app.FragmentActivity
import app.gpx.CsvWaypointExporter
import app.gpx.GpxExporter11Kml
import app.gpx.GpxHandlerFactory
import app.gpx.GpxTrackRecorder
import app.gpx.ImportCallback
import app.gpx.KmlImporter
import app.gpx.KmlTrackExporter
import app.gpx.KmzExporter
import app.gpx.KmzFormat
import app.gpx.TcxImporter
import app.gpx.TrackGpxWriter
import app.gpx.WaypointImporter
import app.overlay.ListProvider
import app.util.BitFlags
import app.util.DateFormatter
import app.util.IntervalCodec
import app.util.LogUtil
import app.util.PointReducer
import app.util.SharedFiles
import app.util.TrackStats
import com.miberen.mapapp.DatabaseHolder
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileExportUtils
import com.miberen.mapapp.FileExportUtils.ExportFormat
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.ShapeStoreListener
import com.miberen.mapapp.TrackImportListener
import geo.AggregatedTrack
import geo.BoundingBox
import geo.FolderItem
import geo.GeoPoint
import geo.RouteResult
import geo.Position
import geo.Track
import geo.TrackFastDraw
import geo.TrackInfo
import geo.TrackPoint
import geo.TrackSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONException
import org.xml.sax.SAXException

/**
 * Stores recorded and imported tracks, their points and segments in the track database.
 */
class TrackRepository private constructor(context: Context) : DatabaseProvider, ListProvider, ShapeStoreListener {

    /**
     * Opens the schema at version 12. onCreate builds every table and index directly, while
     * onUpgrade applies only the steps between the stored version and 12.
     */
    class TrackDbHelper(context: Context) : SQLiteOpenHelper(context, "tracks.db", null, 12) {

        /**
         * Create brand new table with indexes etc.
         */
        override fun onCreate(db: SQLiteDatabase) {
            // All statements share one try block, so after the first SQLException is logged, the
            // statements after it are not run.
            try {
                // In tracks, imported holds the bit flags that queryTracks decodes, itemType 1
                // marks a folder row (see insertTrackFolder), and parentId -1 means the row sits
                // in no folder.
                val createTrackTablesSql =
                    "CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "name TEXT,activity TEXT,desc TEXT,icon INTEGER,distance DOUBLE,points INTEGER,segments INTEGER,time INTEGER,duration INTEGER,avg_speed DOUBLE,max_speed DOUBLE,imported INTEGER,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1,meta INTEGER DEFAULT 0);"
                db.execSQL(createTrackTablesSql)

                // The _id of trackpoints is AUTOINCREMENT and grows in insertion order. Segment
                // boundaries are stored as _id ranges, so every point of a segment must be
                // inserted in one contiguous run.
                db.execSQL("CREATE TABLE IF NOT EXISTS trackpoints " + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,track_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,speed FLOAT,alt DOUBLE,course FLOAT,acc FLOAT,time INTEGER,dpc INTEGER);")

                // The SQL strings below are instance properties set during construction, so they
                // already hold their values when the helper later calls onCreate or onUpgrade.
                db.execSQL(createSegmentsTableSql)

                // The index on track_id serves the per-track point lookups and deletes that nearly
                // every repository method runs.
                db.execSQL(createTrackPointIndexSql)

                // The fast-draw tables hold one bounding box per track segment and the simplified
                // points of that segment, both written by buildFastDraw.
                db.execSQL(createFastDrawInfoSql)

                db.execSQL(createFastDrawPointsSql)
            } catch (e: SQLException) {
                LogUtil.logException(e)
            }
        }

        /**
         * Upgrade from previous database versions
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // add meta column
            val upgradeV6toV7 = oldVersion < 6 && newVersion >= 6
            // Each step runs when oldVersion is below its threshold and newVersion reaches it, so
            // a large jump runs every step in order. For example, going from 7 to 12 runs the
            // steps for 8, 9, 10 and 12; there is no step for 11.
            if (upgradeV6toV7) {
                LogUtil.logMessage("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE tracks ADD COLUMN meta INTEGER DEFAULT 0;")
            }

            // add segments column and table
            val upgradeV6toV7Seg = oldVersion < 7 && newVersion >= 7
            if (upgradeV6toV7Seg) {
                LogUtil.logMessage("Upgrading track database from version $oldVersion to $newVersion")
                // Rows that already exist get NULL in the new segments column, because it is added
                // without a default.
                db.execSQL("ALTER TABLE tracks ADD COLUMN segments INTEGER;")
                db.execSQL(createSegmentsTableSql)
            }

            val upgradeV7toV8 = oldVersion < 8 && newVersion >= 8
            if (upgradeV7toV8) {
                LogUtil.logMessage("Upgrading track database from version $oldVersion to $newVersion")
                // Both ALTER statements share one transaction, so either both columns are added or
                // neither is.
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE tracks ADD COLUMN itemType INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE tracks ADD COLUMN parentId INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            val upgradeToV9 = oldVersion < 9 && newVersion >= 9
            if (upgradeToV9) {
                db.beginTransaction()
                try {
                    LogUtil.logMessage("Upgrading track db to version 9. Creating index...")
                    LogUtil.logMessage(createTrackPointIndexSql)
                    // This is the only place an upgraded database gets the index, because onCreate
                    // does not run for databases that already exist.
                    db.execSQL(createTrackPointIndexSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            val upgradeToV10 = oldVersion < 10 && newVersion >= 10
            if (upgradeToV10) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE tracks ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            val upgradeToV12 = oldVersion < 12 && newVersion >= 12
            if (upgradeToV12) {
                db.beginTransaction()
                try {
                    // The fast-draw tables are created with IF NOT EXISTS, so running this step on
                    // a database that already has them does no harm.
                    db.execSQL(createFastDrawInfoSql)
                    db.execSQL(createFastDrawPointsSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        /**
         * tpStartId and tpStopId are trackpoints _id values, and readers query the range between
         * them inclusively (_id>=start AND _id<=stop).
         */
        private val createSegmentsTableSql =
            "CREATE TABLE IF NOT EXISTS tracksegments (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "name TEXT,track_id INTEGER NOT NULL,tpStartId INTEGER NOT NULL,tpStopId INTEGER NOT NULL);"

        private val createTrackPointIndexSql = "CREATE INDEX tp_track_ids ON trackpoints (track_id)"

        /**
         * The bbox text is what BoundingBox.toSerialString produces, and queryFastDrawSegment
         * reads it back with BoundingBox.parse.
         */
        private val createFastDrawInfoSql =
            "CREATE TABLE IF NOT EXISTS fastdraw_info (" + "track_id INTEGER," + "segment INTEGER," + "bbox TEXT NOT NULL," + "FOREIGN KEY(track_id) REFERENCES tracks(_id)" + " );"

        /**
         * Each simplified point is its own row, keyed by track id and zero-based segment index.
         */
        private val createFastDrawPointsSql =
            "CREATE TABLE IF NOT EXISTS fastdraw_points (" + "track_id INTEGER," + "segment INTEGER," + "lat DOUBLE NOT NULL," + "lon DOUBLE NOT NULL," + "FOREIGN KEY(track_id) REFERENCES tracks(_id)" + " );"
    }

    /**
     * Only the application context is kept. It supplies string resources, folder descriptions and
     * the fast-draw cache for the life of the repository.
     */
    private val appContext: Context = context.applicationContext

    /**
     * The database is opened once at construction, which runs onCreate or onUpgrade. The JvmName
     * on the getter keeps it from clashing on the JVM with the getDatabase() override below.
     */
    val database: SQLiteDatabase = TrackDbHelper(appContext).writableDatabase
        @JvmName("database") get

    override fun getDatabase(): SQLiteDatabase = database

    /**
     * Add, remove and snapshot operations on this list lock the list itself. Notifications iterate
     * over a copy.
     */
    private val listeners = ArrayList<RouteChangeListener>()


    /**
     * Reads the currently recorded track (points stored under the recording track id) including its segments.
     *
     * @return the recorded track or null if no points are recorded.
     */
    val trackWithSegments: Track?
        get() {
            // Without any recorded point the getter returns null, and it never builds an empty
            // Track.
            if (!hasTrackPoints()) return null

            val retval = Track()
            // With no segment rows yet, the whole recording is one segment.
            val segmentCount = countTrackSegments(64558L).toInt()
            if (segmentCount <= 0) {
                val segment = Track.TrackSegment()
                segment.points = getTrackPointsForTrack(64558L)
                retval.addSegment(segment)
                return retval
            }

            // For each TrackMarker, minTime and maxTime hold the tpStartId and tpStopId point ids,
            // not timestamps.
            val segments = queryTrackSegments(64558L)
            var maxTimeId = -1L
            for (mark in segments) {
                val where = "track_id=? AND _id>=? AND _id<=?"
                val whereArgs = arrayOf(
                    "64558", mark.minTime.toString(), mark.maxTime.toString()
                )

                val segment = Track.TrackSegment()
                segment.points = queryTrackPointRows(where, whereArgs, null)
                retval.addSegment(segment)
                // maxTimeId ends as the highest point id covered by a closed segment. It stays -1
                // if the segment query returned nothing.
                maxTimeId = max(maxTimeId, mark.maxTime)
            }

            // add all points after last segment end
            if (aggregateTrackPointColumn(IntervalCodec.AggregateFunction.MAX, 64558L) != maxTimeId) {
                val where = "track_id=? AND _id>=?"
                val whereArgs = arrayOf(
                    "64558", (maxTimeId + 1).toString()
                )
                val segment = Track.TrackSegment()
                segment.points = queryTrackPointRows(where, whereArgs, null)
                retval.addSegment(segment)
            }

            return retval
        }


    /**
     * Reads the stored segments of the currently recorded track.
     *
     * @return the recorded track or null if it has no stored segments.
     */
    val wholeTrackData: Track?
        get() {
            // Unlike trackWithSegments, only closed segment ranges are read, so points after the
            // last segment end are left out. The TrackInfo carries -1 placeholders except for the
            // id and segment count.
            val segmentCount = countTrackSegments(64558L).toInt()
            if (segmentCount <= 0) {
                return null
            }

            val retval = Track(TrackInfo(64558L, "", null, null, -1.0, -1, -1, segmentCount, -1L))

            val segments = queryTrackSegments(64558L)
            for (mark in segments) {
                val where = "track_id=? AND _id>=? AND _id<=?"
                val whereArgs = arrayOf(
                    "64558", mark.minTime.toString(), mark.maxTime.toString()
                )

                val segment = Track.TrackSegment()
                segment.points = queryTrackPointRows(where, whereArgs, null)
                retval.addSegment(segment)
            }

            return retval
        }

    /**
     * Returns only folder rows (itemType 1), sorted by name, as FolderItems. Of the columns
     * fetched, only _id and name are read.
     */
    override fun getItems(): List<Any> {
            val retval = ArrayList<FolderItem>()
            val where = "itemType=?"
            val whereArgs = arrayOf("1")
            val columns = arrayOf("_id", "name", "desc", "icon", "itemType", "global_id")
            database.query("tracks", columns, where, whereArgs, null, null, "name ASC").use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                    val name = c.getString(c.getColumnIndexOrThrow("name"))
                    retval.add(FolderItem(id, name, true))
                }
            }
            return retval
        }

    /**
     * Loads the stored fast-draw data of the given track (all segments or only the given one).
     *
     * @return the fast-draw data or null if none is stored.
     */
    fun getFastDrawData(trackId: Long, segmentNo: Int = -1): TrackFastDraw? {
        // The loop covers indices 0 through segmentCount inclusive and keeps each index that has
        // stored fast-draw rows. A segmentNo other than -1 limits it to that one index. With no
        // stored data at all the method returns null, never an empty object.
        val retval = TrackFastDraw(trackId)
        val trackInfo = getTrackById(trackId) ?: return null

        val maxIdx = trackInfo.segmentCount
        if (maxIdx >= 0) {
            for (i in 0..maxIdx) {
                if (segmentNo == -1 || segmentNo == i) {
                    queryFastDrawSegment(trackId, i)?.let {
                        retval.segments.add(it)
                    }
                }
            }
        }
        if (retval.segments.isNotEmpty()) {
            return retval
        }
        return null
    }

    fun getTrackById(id: Long): TrackInfo? {
        // Goes through queryTracks, so the row gets the same flag decoding as list queries.
        // Returns null for an unknown id.
        return queryTracks("_id=?", arrayOf(id.toString()), null).firstOrNull()
    }

    /**
     * Queries all data for the track identified by the given id and creates the corresponding Track object.
     *
     * @param trackId The id of the track stored in the database.
     * @param segmentNo (zero based)
     * @see queryTrackSegments
     */
    fun getTrackData(trackId: Long, segmentNo: Int = -1): Track? {
        // Returns null when there is no tracks row for the id.
        val trackInfo = getTrackById(trackId) ?: return null

        val retval = Track(trackInfo)

        // Tracks with zero or one segments have no usable segment rows (insertTrack writes them
        // only for several segments), so all points are loaded and segmentNo is ignored.
        if (trackInfo.segmentCount <= 1) {
            // Single segment: load all points of the track.
            val segment = Track.TrackSegment()
            segment.points = getTrackPointsForTrack(trackId)
            retval.addSegment(segment)
            return retval
        }

        val segmentTimes = queryTrackSegments(trackId)

        segmentTimes.size

        // segmentNo is the zero-based position in the order the segment query returns. A value
        // past the end gives a Track with no segments.
        for ((i, mark) in segmentTimes.withIndex()) {
            if (segmentNo == -1 || i == segmentNo) {
                val where = "track_id=? AND _id>=? AND _id<=?"
                val whereArgs = arrayOf(
                    trackId.toString(), mark.minTime.toString(), mark.maxTime.toString()
                )
                val segment = Track.TrackSegment()
                segment.points = queryTrackPointRows(where, whereArgs, null)
                retval.addSegment(segment)
            }
        }
        return retval
    }

    /**
     * Query the tracks matching the given selection; folders come first.
     */
    fun queryTracks(selection: String?, selectionArgs: Array<String>?, orderBy: String?): ArrayList<TrackInfo> {

        // itemType DESC puts folders (1) before tracks (0), and the caller's ordering applies
        // within each group.
        val order = StringBuilder("itemType DESC")
        if (orderBy != null) {
            order.append(", ").append(orderBy)
        }

        val retval = ArrayList<TrackInfo>()
        val trackCols = TRACK_COLUMNS
        val groupBy: String? = null
        val having: String? = null
        database.query("tracks", trackCols, selection, selectionArgs, groupBy, having, order.toString())
            ?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                    val name = c.getString(c.getColumnIndexOrThrow("name"))
                    val desc = c.getString(c.getColumnIndexOrThrow("desc"))
                    val comment = c.getString(c.getColumnIndexOrThrow("activity"))
                    val distance = c.getDouble(c.getColumnIndexOrThrow("distance"))
                    val duration = c.getInt(c.getColumnIndexOrThrow("duration"))
                    val pointCount = c.getInt(c.getColumnIndexOrThrow("points"))
                    val segments = c.getInt(c.getColumnIndexOrThrow("segments"))
                    val time = c.getLong(c.getColumnIndexOrThrow("time"))
                    val importFlags = c.getInt(c.getColumnIndexOrThrow("imported"))

                    val trackInfo = TrackInfo(id, name, comment, desc, distance, duration, pointCount, segments, time)
                    // A value of 0 is what saveRecordedTrack and insertRouteAsTrack store, and it
                    // turns every flag on. Any nonzero value (insertTrack always sets 0x0001) is
                    // decoded bit by bit, using the same flag constants insertTrack passes to
                    // BitFlags.setFlag.
                    trackInfo.isHidden = importFlags > 0
                    if (trackInfo.isHidden) {
                        trackInfo.isElevated = BitFlags.hasFlag(importFlags, 2)
                        trackInfo.isRecorded = BitFlags.hasFlag(importFlags, 4)
                        trackInfo.isLocked = BitFlags.hasFlag(importFlags, 16)
                        trackInfo.isHighlighted = BitFlags.hasFlag(importFlags, 8)
                        trackInfo.isSelected = BitFlags.hasFlag(importFlags, 32)
                    } else {
                        trackInfo.isRecorded = true
                        trackInfo.isHighlighted = true
                        trackInfo.isSelected = true
                        trackInfo.isElevated = true
                    }
                    // Only folder rows are marked selectable.
                    trackInfo.selectable = c.getInt(c.getColumnIndexOrThrow("itemType")) == 1
                    trackInfo.parentId = c.getLong(c.getColumnIndexOrThrow("parentId"))
                    retval.add(trackInfo)
                }
            }
        return retval
    }

    /**
     * Returns null for a null list. Otherwise it builds one placeholder per id, so [3, 7, 9]
     * becomes "_id IN (?, ?, ?)" with the ids bound as strings.
     */
    fun queryTracksByIds(ids: List<Long>?): List<TrackInfo>? {
        if (ids == null) return null
        val inCnt = ids.size
        val sb = StringBuilder("_id IN (")
        val where = ArrayList<String>()
        for ((j, id) in ids.withIndex()) {
            sb.append("?")
            if (j < inCnt - 1) {
                sb.append(", ")
            }
            where.add(id.toString())
        }
        val selection = sb.append(")").toString()

        return queryTracks(selection, where.toTypedArray(), null)
    }

    fun getTracksByIds(ids: LongArray): List<TrackInfo>? {
        return queryTracksByIds(ids.toList())
    }


    /**
     * Get all 'trackpoint' records for the given track id.
     *
     * @param trackId The id of the track.
     */
    fun getTrackPointsForTrack(trackId: Long): ArrayList<TrackPoint>? {
        // With a null orderBy, the points come back in whatever order SQLite returns them.
        return getTrackPointsForTrackOrdered(trackId, null)
    }

    /**
     * Queries all trackpoint entries for the given track id.
     *
     * @param trackId The track id.
     * @param orderBy The order by table column and direction. e.g. 'time ASC';
     */
    fun getTrackPointsForTrackOrdered(trackId: Long, orderBy: String?): ArrayList<TrackPoint>? {
        val where = "track_id =?"
        val whereArgs = arrayOf(trackId.toString())
        return queryTrackPointRows(where, whereArgs, orderBy)
    }


    /**
     * Returns null in three cases: the query throws, it matches no rows, or reading a row fails.
     * Callers store that null directly into TrackSegment.points.
     */
    fun queryTrackPointRows(where: String, whereArgs: Array<String>, orderBy: String?): ArrayList<TrackPoint>? {
        val c: Cursor?
        try {
            val columns = TRACKPOINT_COLUMNS
            c =
                database.query("trackpoints", columns, where, whereArgs, null, null, orderBy)
        } catch (e: Exception) {
            LogUtil.logException(e)
            return null
        }

        val retval = ArrayList<TrackPoint>()
        try {
            c.use { c ->
                if (c.moveToFirst()) {
                    do {
                        val trackPoint =
                            cursorToTrackPoint(c)
                        retval.add(trackPoint)
                    } while (c.moveToNext())
                } else {
                    // Returning from inside use still closes the cursor.
                    return null
                }
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            return null
        }
        return retval
    }

    /**
     * Query the id of the last track point of the last known segment.
     *
     * @param trackId The id of the track.
     * @return The track point id
     */
    fun queryMaxSegmentEnd(trackId: Long): Long {
        // Over no rows MAX yields NULL, which simpleQueryForLong reports as 0.
        // countAndCloseSegments compares this value against the highest point id.
        val sql = "SELECT Max(tpStopId) FROM tracksegments where track_id=?"
        val statement = database.compileStatement(sql)
        statement.bindLong(1, trackId)
        return statement.use { it.simpleQueryForLong() }
    }


    fun aggregateAllTracks(function: IntervalCodec.AggregateFunction): Long {
        return try {
            // Aggregates the time column over all tracks rows, folders included, and returns -1 if
            // the query fails.
            val statement = database.compileStatement("SELECT ${function.sqlName()}(time) FROM tracks")
            statement.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            LogUtil.logException(e)
            -1
        }
    }

    /**
     * Number of stored tracks, not counting the track being recorded (id 64558).
     */
    fun countTracksExcludingCurrent(): Long {
        // COUNT(time) skips rows whose time is NULL. The recording id is bound as a parameter so
        // it is excluded.
        return try {
            val statement = database.compileStatement("SELECT COUNT(time) FROM tracks WHERE _id<>?")
            statement.bindLong(1, 64558L)
            statement.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            LogUtil.logException(e)
            0
        }
    }

    /**
     * Aggregates point timestamps (the time column). aggregateTrackPointColumn aggregates _id
     * values instead.
     */
    fun aggregateTrackPoints(function: IntervalCodec.AggregateFunction, trackId: Long = 64558L): Long {
        return try {
            val sql = "SELECT ${function.sqlName()}(time) FROM trackpoints WHERE track_id=?"
            val statement = database.compileStatement(sql)
            statement.bindLong(1, trackId)
            statement.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            LogUtil.logException(e)
            -1
        }
    }


    /**
     * Only checks for points under the recording id. It returns false when the database is closed
     * or the query throws.
     */
    fun hasTrackPoints(): Boolean {
        try {
            if (!database.isOpen) return false

            val columns = arrayOf("track_id", "lat", "lon", "speed", "alt", "acc", "time", "dpc")
            val selection = "track_id=64558"
            database.query("trackpoints", columns, selection, null, null, null, null).use { c ->
                return c.moveToFirst()
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            return false
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun importTrack(
        ctx: Context,
        format: ExportFormat?,
        uri: Uri,
        label: String?,
        progress: ImportCallback?,
        listener: TrackImportListener?
    ): LongArray? {
        // Without an explicit format, one is resolved from the Uri, and an unresolvable Uri throws
        // IllegalArgumentException.
        var mFormat = format
        if (mFormat == null) {
            mFormat = FileExportUtils.resolveFormat(ctx, uri)
            if (mFormat == null) {
                throw IllegalArgumentException("format not handled")
            }
        }

        var labelRes = ctx.getString(R.string.geo_data)

        // Each supported format picks an importer and a label. The label becomes the desc of every
        // inserted track. Any other format leaves the handler null, and the method returns null.
        val handler: WaypointImporter? = when (mFormat) {
            ExportFormat.GPX -> {
                labelRes = "GPX Import"
                GpxHandlerFactory(true)
            }
            ExportFormat.KML -> {
                labelRes = "KML Import"
                KmlImporter()
            }
            ExportFormat.KMZ -> {
                labelRes = "KML Import"
                KmzFormat()
            }
            ExportFormat.TCX -> {
                labelRes = "TCX Import"
                TcxImporter(true, true)
            }
            else -> null
        }

        if (handler != null) {
            try {
                // The importer fills a GpxTrackRecorder, and insertTracks stores its tracks. A
                // SAXException is logged and rethrown as an IOException carrying its message.
                val handlerTarget = GpxTrackRecorder(false)
                handler.importInto(ctx, handlerTarget, uri, progress)
                if (handlerTarget.trackCount() > 0) {
                    return insertTracks(handlerTarget.getTracks(), label, labelRes, listener)
                }
            } catch (e: SAXException) {
                LogUtil.logException(e)
                throw IOException(e.localizedMessage)
            }
        }
        return null
    }

    /**
     * Locks the list so this cannot interleave with the snapshots taken in notifyTracksDeleted and
     * notifyTracksUpdated.
     */
    fun addListener(l: RouteChangeListener) {
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    fun removeListener(l: RouteChangeListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(l)
        }
    }

    /**
     * Ids with no tracks row are skipped silently, so the file can hold fewer tracks than were
     * requested.
     */
    override fun export(ctx: Context, format: ExportFormat, toDir: File, fileName: String?, itemIDs: LongArray): File {
        val trackInfos = ArrayList<TrackInfo>()
        for (id in itemIDs) {
            getTrackById(id)?.let { trackInfos.add(it) }
        }
        return exportTrack(ctx, format, toDir, fileName, trackInfos)
    }

    /**
     * Calculates simplified points and bounding boxes of the segments of the given track and stores them in the
     * fast-draw tables.
     */
    fun buildFastDraw(trackId: Long): Boolean {
        // Loads the full track, simplifies each segment with PointReducer at tolerance 10000, then
        // writes the box and points. Returns false only when the track does not exist.
        val dbData = getTrackData(trackId) ?: return false

        val filter = PointReducer(PointReducer.DistanceProvider.GenericVectorProvider(), TrackPoint(0.0, 0.0))

        val data = ArrayList<TrackSummary>()
        // segCount comes from withIndex over all segments, including ones skipped for null points,
        // so the stored index always equals the segment's position in the Track.
        for ((segCount, s) in dbData.segments.withIndex()) {
            val segmentPoints = s.points ?: continue

            val fdPoints = filter.simplify(10000f, segmentPoints)

            val bbox = BoundingBox.fromPointList(fdPoints)
            val gpList = ArrayList<GeoPoint>()
            for (p in fdPoints) {
                val gp = GeoPoint(p.latitude, p.longitude)
                gpList.add(gp)
            }
            data.add(TrackSummary(trackId, segCount, bbox, gpList))
        }

        // The transaction opens only after all simplification is done, so only the inserts run
        // inside it.
        try {
            database.beginTransaction()

            for (fdRoute in data) {
                var cv = ContentValues()
                cv.put("track_id", trackId)
                cv.put("segment", fdRoute.count)
                cv.put("bbox", fdRoute.bbox.toSerialString())
                database.insert("fastdraw_info", "track_id", cv)

                cv = ContentValues()
                cv.put("track_id", trackId)
                cv.put("segment", fdRoute.count)
                // The same ContentValues is reused for every point. put replaces lat and lon each
                // time, while track_id and segment keep their values.
                for (p in fdRoute.fdPoints) {
                    cv.put("lat", p.latitude)
                    cv.put("lon", p.longitude)
                    database.insert("fastdraw_points", "track_id", cv)
                }
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        return true
    }

    /**
     * Save the recorded track into the track database.
     */
    fun saveRecordedTrack(trackInfo: TrackInfo): Long {
        // Reads the recording first; if the getter returns null or the track has no segments, the
        // method returns -1. Everything after runs in one transaction, so on any failure the
        // segment row, the tracks row and the reassignment are all rolled back and -1 is returned.
        var result = -1L
        val track = trackWithSegments
        if (track == null || !track.hasSegments()) return -1

        val tData = AggregatedTrack(track)
        try {
            database.beginTransaction()

            // trackWithSegments already counted the open trailing points as a segment. Closing
            // them here adds the matching tracksegments row, so the stored count agrees.
            val segmentCount = countAndCloseSegments()

            val time = resolveStartTime(tData)

            val cv = ContentValues()
            cv.put("name", trackInfo.name)
            cv.put("activity", trackInfo.description)
            cv.put("desc", trackInfo.comment)
            cv.put("segments", segmentCount)
            cv.put("points", tData.pointCount)
            cv.put("distance", tData.length)
            cv.put("duration", tData.duration)
            cv.put("time", time)
            cv.put("imported", 0)
            // parentId is written only when set. Otherwise the column default of -1 applies.
            if (trackInfo.parentId != -1L) {
                cv.put("parentId", trackInfo.parentId)
            }

            result = database.insert("tracks", "name", cv)

            val newCV = ContentValues()
            newCV.put("track_id", result)

            // Moving the recording's points and segments to the new id leaves nothing under 64558,
            // so afterwards hasTrackPoints returns false and a new recording starts empty.
            database.update("trackpoints", newCV, "track_id=?", arrayOf("64558"))
            database.update("tracksegments", newCV, "track_id=?", arrayOf("64558"))

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            LogUtil.logException(e)
            result = -1L
        } finally {
            database.endTransaction()
        }
        return result
    }


    /**
     * Adds [points] as a new segment to the stored track [trackId].
     *
     * @return [trackId], or -1 if there were no points or the track could not be updated.
     */
    fun appendTrackPoints(trackId: Long, points: List<GeoPoint>): Long {
        // Tracks with a single segment have points but no segment rows. Before appending, a row
        // spanning the existing points is added. For example, existing ids 10..40 become segment
        // 10..40, new points 500..520 get their own segment, and segments goes from 1 to 2, so
        // getTrackData then reads both ranges.
        if (trackId == -1L || points.isEmpty()) return -1L
        var result = -1L
        try {
            database.beginTransaction()
            val lastPointId = queryMaxTrackPointId(trackId)
            if (lastPointId > 0 && countTrackSegments(trackId) == 0L) {
                val seg = ContentValues()
                seg.put("track_id", trackId)
                seg.put("tpStartId", queryMinTrackPointId(trackId))
                seg.put("tpStopId", lastPointId)
                database.insert("tracksegments", "track_id", seg)
            }
            insertSegmentPoints(trackId, points)
            // The counters are adjusted in SQL relative to their stored values, inside the same
            // transaction as the inserts.
            database.execSQL(
                "UPDATE tracks SET points = points + ?, segments = segments + 1 WHERE _id = ?",
                arrayOf<Any>(points.size, trackId)
            )
            database.setTransactionSuccessful()
            result = trackId
        } catch (e: Exception) {
            LogUtil.logException(e)
        } finally {
            database.endTransaction()
        }
        return result
    }

    /**
     * Stores the points of [route] as a new track named after its route info.
     *
     * @return the id of the new track, or -1 if nothing was stored.
     */
    fun insertRouteAsTrack(route: RouteResult): Long {
        // Returns -1 for a route with no points. The track is stored as one segment with imported
        // 0, so queryTracks reports all flags as set. The transaction is marked successful only
        // after the tracks insert returned a real id.
        val points = route.routeSettlePoints
        if (points.isEmpty()) return -1L
        var result = -1L
        try {
            database.beginTransaction()
            val info = route.routeInfo
            val cv = ContentValues()
            cv.put("name", info.name)
            cv.put("desc", info.description)
            cv.put("segments", 1)
            cv.put("points", points.size)
            cv.put("distance", app.util.GeoUtils.pathLength(points))
            cv.put("duration", 0)
            cv.put("time", System.currentTimeMillis())
            cv.put("imported", 0)
            if (info.parentId != -1L) {
                cv.put("parentId", info.parentId)
            }
            val trackId = database.insert("tracks", "name", cv)
            if (trackId != -1L) {
                insertSegmentPoints(trackId, points)
                database.setTransactionSuccessful()
                result = trackId
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        } finally {
            database.endTransaction()
        }
        return result
    }

    /** Inserts [points] as track points of [trackId] and one segment spanning them. */
    private fun insertSegmentPoints(trackId: Long, points: List<GeoPoint>) {
        // Only lat and lon are stored. The first and last inserted ids bound the segment row. Both
        // callers return early on an empty list, so the ids are always real when the segment row
        // is written.
        var firstId = -1L
        var lastId = -1L
        for (p in points) {
            val cv = ContentValues()
            cv.put("track_id", trackId)
            cv.put("lat", p.latitude)
            cv.put("lon", p.longitude)
            lastId = database.insert("trackpoints", "track_id", cv)
            if (firstId == -1L) firstId = lastId
        }
        val seg = ContentValues()
        seg.put("track_id", trackId)
        seg.put("tpStartId", firstId)
        seg.put("tpStopId", lastId)
        database.insert("tracksegments", "track_id", seg)
    }

    /**
     * Appends one point to the recording id without a transaction. Altitude comes from position
     * when one is given and falls back to the Location's altitude otherwise.
     */
    fun recordTrackPoint(trackLoc: Location, speed: Float, direction: Float, position: Position?) {
        val db = database
        val cv = ContentValues()
        cv.put("track_id", 64558L)
        cv.put("lat", trackLoc.latitude)
        cv.put("lon", trackLoc.longitude)
        cv.put("speed", speed)
        cv.put("alt", position?.getAltitude() ?: trackLoc.altitude)
        cv.put("course", direction)
        cv.put("acc", trackLoc.accuracy)
        cv.put("time", trackLoc.time)
        db.insert("trackpoints", "track_id", cv)
    }


    fun markSegmentEnd() {
        // A last segment end of 0 means no segment exists yet, so the new range starts at the
        // recording's first point. Otherwise it starts just after that end. For example, last end
        // 80 and highest id 95 give the segment 81..95; a first call with points 1..50 gives
        // 1..50.
        var startId = queryLastSegmentEnd(64558L)
        startId = if (startId != 0L) {
            startId + 1
        } else {
            queryMinTrackPointId(64558L)
        }
        val stopId = queryMaxTrackPointId(64558L)
        LogUtil.logMessage("markTrackSegmentEnd: startId: $startId stopId: $stopId")

        val cv = ContentValues()
        cv.put("track_id", 64558L)
        cv.put("tpStartId", startId)
        cv.put("tpStopId", stopId)

        database.insert("tracksegments", "track_id", cv)
    }


    /**
     * A folder is a tracks row with itemType 1, a localized description and the current time.
     * Returns the new row id, or -1 if the insert fails.
     */
    fun insertTrackFolder(ctx: Context, name: String): Long {
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("desc", ctx.getString(R.string.track_folder))
        cv.put("time", System.currentTimeMillis())
        cv.put("itemType", 1)
        return database.insert("tracks", "name", cv)
    }

    fun updateTrackInfo(trackInfo: TrackInfo) {
        updateTrack(trackInfo)
    }

    fun deleteTrack(trackId: Long): Boolean {
        return deleteTrackRows(longArrayOf(trackId))
    }

    /**
     * The exception is caught inside the transaction block, so the block ends normally and any
     * updates made before the failure are still committed. Listeners are notified per track from
     * within the transaction.
     */
    fun updateTrackInfos(trackInfos: List<TrackInfo>) {
        database.transaction {
            try {
                trackInfos.forEach {
                    updateTrack(it)
                }
            } catch (e: Exception) {
                LogUtil.logException(e)
            }
        }
    }

    fun deleteTracks(trackIds: LongArray): Boolean {
        return deleteTrackRows(trackIds)
    }

    /**
     * A single ContentValues is reused, with only parentId replaced for each item. No listeners
     * are notified here, unlike updateTrack.
     */
    fun updateParentIds(items: ArrayList<TrackInfo>) {
        database.transaction {
            try {
                val cv = ContentValues()
                for (trackInfo in items) {
                    cv.put("parentId", trackInfo.parentId)
                    database.update("tracks", cv, "_id=?", arrayOf(trackInfo.id.toString()))
                }
            } catch (e: Exception) {
                LogUtil.logException(e)
            }
        }
    }

    /**
     * Listeners hear about the track only when a row actually changed.
     */
    fun updateTrackValues(trackId: Long, values: ContentValues): Boolean {
        val retval = database.update("tracks", values, "_id=?", arrayOf(trackId.toString())) > 0
        if (retval) {
            notifyTracksUpdated(longArrayOf(trackId))
        }
        return retval
    }


    /**
     * Export the track with the provided id as KML (meant to be consumed by Google Earth)
     */
    fun exportTrackToKml(ctx: Context, trackId: Long): File {
        // Writes the KML into the shared files directory. A missing track makes the !! operators
        // throw a NullPointerException.
        val dir = SharedFiles.getSharedDir(ctx)
        val trackData = getTrackData(trackId)
        val trackInfo = trackData!!.trackInfo!!

        val destName = buildFileName(ExportFormat.KML, listOf(trackInfo))
        val destFile = File(dir, destName)
        KmlTrackExporter(4).export(ctx, destFile, listOf(trackData))

        return destFile
    }

    fun queryTrackPointsByTrack(trackId: Long, orderBy: String? = null): ArrayList<GeoPoint>? {
        return queryTrackPoints("track_id =?", arrayOf(trackId.toString()), orderBy)
    }

    /**
     * Get all track points (as GeoPoint; only lat and lon data) in the given track's segment.
     *
     * @param trackId The id of the track.
     * @param segmentNo The number of the segment (index).
     * @param orderBy If any, used in the SQL 'ORDER BY' clause
     * @return List of [GeoPoint]s.
     */
    fun queryTrackPointsInSegment(trackId: Long, segmentNo: Int, orderBy: String? = null): ArrayList<GeoPoint>? {
        // Falls back to every point of the track when segmentNo is negative, when there are no
        // segment rows, or when segmentNo is out of range. For example, asking for segment 3 of a
        // two-segment track returns the whole track.
        if (segmentNo >= 0) {
            val segmentTimes = queryTrackSegments(trackId)
            if (segmentTimes.isNotEmpty() && segmentNo < segmentTimes.size) {
                val mark = segmentTimes[segmentNo]
                val where = "track_id =? AND _id>=? AND _id<=?"
                val whereArgs = arrayOf(
                    trackId.toString(), mark.minTime.toString(), mark.maxTime.toString()
                )
                return queryTrackPoints(where, whereArgs, orderBy)
            }

        }
        return queryTrackPointsByTrack(trackId, orderBy)
    }

    /**
     * Reads only lat and lon. Like queryTrackPointRows, it returns null on a query error, a read
     * error or zero rows.
     */
    fun queryTrackPoints(where: String, whereArgs: Array<String>, orderBy: String?): ArrayList<GeoPoint>? {
        val c: Cursor?
        try {
            val columns = arrayOf("_id", "track_id", "lat", "lon")
            c =
                database.query("trackpoints", columns, where, whereArgs, null, null, orderBy)
        } catch (e: Exception) {
            LogUtil.logException(e)
            return null
        }

        val retval = ArrayList<GeoPoint>()
        try {
            c.use { c ->
                if (c.moveToFirst()) {
                    do {
                        retval.add(
                            GeoPoint(
                                c.getDouble(c.getColumnIndexOrThrow("lat")),
                                c.getDouble(c.getColumnIndexOrThrow("lon"))
                            )
                        )
                    } while (c.moveToNext())
                } else {
                    return null
                }
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            return null
        }

        return retval
    }

    /**
     * Returns the distinct, sorted activity values, skipping null and blank ones.
     */
    fun queryActivities(): ArrayList<String> {
        val retval = ArrayList<String>()
        val sql = "select distinct activity from tracks order by activity ASC"
        database.rawQuery(sql, null)?.use { c ->
            while (c.moveToNext()) {
                val activity = c.getString(c.getColumnIndexOrThrow("activity"))
                if (activity != null && !activity.isBlank()) {
                    retval.add(activity)
                }
            }
        }

        return retval
    }

    /**
     * The limit "1" with no ORDER BY returns whichever first row SQLite yields for the track, or
     * null if it has no points.
     */
    fun getFirstTrackPoint(trackId: Long): TrackPoint? {
        database.query(
            "trackpoints",
            TRACKPOINT_COLUMNS,
            "track_id =?",
            arrayOf(trackId.toString()),
            null,
            null,
            null,
            "1"
        ).use { c ->
            if (c.moveToFirst()) {
                return cursorToTrackPoint(c)
            }
        }
        return null
    }

    /**
     * Query the id of the last track point of the last known segment.
     *
     * @param trackId The id of the track.
     */
    private fun queryLastSegmentEnd(trackId: Long): Long {
        // Returns 0 when the track has no segment rows; markSegmentEnd relies on that value.
        val sql = "SELECT MAX(tpStopId) FROM tracksegments where track_id=?"
        val statement = database.compileStatement(sql)
        statement.bindLong(1, trackId)
        return statement.use { it.simpleQueryForLong() }
    }

    /**
     * Get the ID of the last known TrackPoint for the given track id.
     *
     * @param trackId The id of the track.
     */
    private fun queryMaxTrackPointId(trackId: Long): Long {
        // Returns 0 for a track without points, which is why appendTrackPoints requires a value
        // above 0 before treating the track as having points.
        val sql = "SELECT MAX(_id) FROM trackpoints where track_id=?"
        val statement = database.compileStatement(sql)
        statement.bindLong(1, trackId)
        return statement.use { it.simpleQueryForLong() }
    }

    /**
     * Get the ID of the first known TrackPoint for the given track id.
     *
     * @param trackId The id of the track.
     */
    private fun queryMinTrackPointId(trackId: Long): Long {
        val sql = "SELECT MIN(_id) FROM trackpoints where track_id=?"
        val statement = database.compileStatement(sql)
        statement.bindLong(1, trackId)
        return statement.use { it.simpleQueryForLong() }
    }

    /**
     * Both a fastdraw_info row and at least one fastdraw_points row are needed. If either is
     * missing the result is null, so getFastDrawData skips that index.
     */
    private fun queryFastDrawSegment(trackId: Long, segmentNo: Int): TrackSummary? {
        val whereArgs = arrayOf(trackId.toString(), segmentNo.toString())
        var bbox: BoundingBox? = null
        database.query(
            "fastdraw_info", arrayOf("track_id", "bbox"), "track_id=? AND segment=?", whereArgs, null, null, null
        ).use { c ->
            if (c.moveToFirst()) {
                bbox = BoundingBox.parse(c.getString(c.getColumnIndexOrThrow("bbox")))
            }
        }
        if (bbox == null) return null

        val fdPoints = ArrayList<GeoPoint>()
        database.query(
            "fastdraw_points", arrayOf("track_id", "lat", "lon"), "track_id=? AND segment=?", whereArgs, null, null,
            null
        ).use { c ->
            while (c.moveToNext()) {
                val lat = c.getDouble(c.getColumnIndexOrThrow("lat"))
                val lon = c.getDouble(c.getColumnIndexOrThrow("lon"))
                fdPoints.add(GeoPoint(lat, lon))
            }
        }

        return if (fdPoints.isNotEmpty()) {
            TrackSummary(trackId, segmentNo, bbox!!, fdPoints)
        } else null

    }

    /**
     * Convert the current entry in the Cursor to a TrackPoint.
     */
    private fun cursorToTrackPoint(c: Cursor): TrackPoint {
        // Altitude is stored as DOUBLE but narrowed to Float. dpc and track_id are not read.
        val lat = c.getDouble(c.getColumnIndexOrThrow("lat"))
        val lon = c.getDouble(c.getColumnIndexOrThrow("lon"))
        val speed = c.getFloat(c.getColumnIndexOrThrow("speed"))
        val alt = c.getDouble(c.getColumnIndexOrThrow("alt")).toFloat()
        val course = c.getFloat(c.getColumnIndexOrThrow("course"))
        val acc = c.getFloat(c.getColumnIndexOrThrow("acc"))
        val time = c.getLong(c.getColumnIndexOrThrow("time"))

        val retval = TrackPoint(lat, lon, alt, speed, course, acc, time)
        // The row _id is carried in timeOffset.
        retval.timeOffset = c.getLong(c.getColumnIndexOrThrow("_id"))

        return retval
    }

    /**
     * A null format throws at the !! operator. The label is built from the singular and plural
     * track strings together with the list.
     */
    private fun buildFileName(format: ExportFormat?, list: List<TrackInfo>): String {
        return FileExportUtils.buildLabelWithExtension(
            format!!,
            appContext.getString(R.string.track),
            appContext.getString(R.string.tracks),
            list
        )
    }

    private fun exportTrack(
        context: Context,
        format: ExportFormat,
        file: File,
        destFileName: String?,
        list: List<TrackInfo>
    ): File {
        // A caller-supplied name only gets the format's extension applied. Without one, the name
        // is derived from the tracks. Ids whose data cannot be loaded are left out of the export.
        val destName = destFileName?.let { FileExportUtils.withExtension(destFileName, format) }
            ?: buildFileName(format, list)
        val targetFile = File(file, destName)

        val trackData = ArrayList<Track>()
        list.forEach {
            val track = getTrackData(it.id)
            track?.let { trackData.add(it) }
        }

        // Only GPX, KML, KMZ and CSV have exporters; any other format throws
        // IllegalStateException.
        return when (format) {
            ExportFormat.GPX -> TrackGpxWriter(
                context.getString(
                    R.string.gpx_creator
                )
            ).export(context, targetFile, trackData)
            ExportFormat.KML -> GpxExporter11Kml().export(context, targetFile, trackData)
            ExportFormat.KMZ -> KmzExporter(context, false).export(context, targetFile, trackData)
            ExportFormat.CSV -> CsvWaypointExporter().export(context, targetFile, trackData)
            else -> throw IllegalStateException("not implemented")
        }
    }

    private fun notifyTracksDeleted(list: LongArray?) {
        if (listeners.isEmpty()) return

        // The listeners are copied under the lock and called outside it, so a listener can add or
        // remove listeners during a callback without breaking the iteration.
        for (l in synchronized(listeners) { ArrayList(listeners) }) {
            l.onItemsDeleted(RouteChangeListener.ItemType.TRACK, list)
        }
    }


    private fun notifyTracksUpdated(list: LongArray?) {
        if (listeners.isEmpty()) return

        for (l in synchronized(listeners) { ArrayList(listeners) }) {
            l.onItemsUpdated(RouteChangeListener.ItemType.TRACK, list)
        }
    }

    /**
     * Delete the tracks identified by the given (database) id's.
     *
     * @param trackIds The single or multiple track ids.
     * @return true if the deletion ran through. Please note that this does **not** guarantee that all given tracks
     * were deleted.
     */
    private fun deleteTrackRows(trackIds: LongArray?): Boolean {
        // Returns false for a null or empty array.
        if (trackIds == null || trackIds.isEmpty()) return false

        database.transaction {
            try {
                for (id in trackIds) {
                    val idStr = arrayOf(id.toString())

                    // The inner block rethrows, so the outer catch returns false. That non-local
                    // return skips marking the outer transaction successful, so every deletion in
                    // the batch is rolled back, and the cache and listeners are left untouched.
                    database.transaction {
                        try {
                            database.delete("tracks", "_id=?", idStr)
                            database.delete("trackpoints", "track_id=?", idStr)
                            database.delete("tracksegments", "track_id=?", idStr)
                            database.delete("fastdraw_info", "track_id=?", idStr)
                            database.delete("fastdraw_points", "track_id=?", idStr)
                        } catch (e: Exception) {
                            LogUtil.logException(e)
                            throw e
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.logException(e)
                return false
            }
        }

        // Cached fast-draw shapes are dropped only after the rows are gone. A true result does not
        // mean every id existed.
        val fdCache: FastDrawCache = FastDrawCache.getInstance(appContext)
        for (id in trackIds) {
            fdCache.remove(id)
        }

        notifyTracksDeleted(trackIds)

        return true
    }

    /**
     * Writes only name, desc, activity and parentId, using the same comment-to-desc and
     * description-to-activity mapping as saveRecordedTrack. Listeners are notified only when a row
     * changed.
     */
    private fun updateTrack(trackInfo: TrackInfo) {
        val cv = ContentValues()
        cv.put("name", trackInfo.name)
        cv.put("desc", trackInfo.comment)
        cv.put("activity", trackInfo.description)
        cv.put("parentId", trackInfo.parentId)
        if (database.update("tracks", cv, "_id=?", arrayOf(trackInfo.id.toString())) > 0) {
            notifyTracksUpdated(longArrayOf(trackInfo.id))
        }
    }

    /**
     * Insert the given [Track] into the tracks database. Part of the import.
     */
    private fun insertTrack(track: Track, trackName: String?, trackDesc: String?): Long {
        // The length comes from TrackStats over all segments. A non-null trackName takes
        // precedence over the name in trackInfo.
        val distance = TrackStats.getLength(track)
        val trackInfo = track.trackInfo
        try {
            var cv = ContentValues()
            cv.put("name", trackName ?: trackInfo?.name)
            cv.put("desc", trackDesc)
            cv.put("points", track.pointCount)
            cv.put("segments", track.segmentCount)
            trackInfo?.let { info ->
                if (!info.description.isBlank()) {
                    cv.put("activity", info.description)
                }
                if (info.isElevated) {
                    cv.put("duration", info.duration)
                }
            }
            cv.put("distance", distance)
            cv.put("time", System.currentTimeMillis())

            // Bit 0x0001 keeps the stored value nonzero, so queryTracks decodes the individual
            // flags below instead of treating the track as having all of them.
            var flags = 0x0001 // bit 1: the track is an imported track
            trackInfo?.let { info ->
                cv.put("parentId", info.parentId)
                flags = if (info.isElevated) BitFlags.setFlag(flags, 2) else flags
                flags = if (info.isRecorded) BitFlags.setFlag(flags, 4) else flags
                flags = if (info.isLocked) BitFlags.setFlag(flags, 16) else flags
                flags = if (info.isHighlighted) BitFlags.setFlag(flags, 8) else flags
                flags = if (info.isSelected) BitFlags.setFlag(flags, 32) else flags
            }
            cv.put("imported", flags)

            val result = database.insert("tracks", "name", cv)

            database.beginTransaction()

            // The ContentValues is shared by every point of every segment. track_id stays fixed,
            // and the per-point columns are replaced on each insert.
            cv = ContentValues()
            cv.put("track_id", result)

            // Segment rows are written only for tracks with several segments. Single-segment
            // tracks are later read through the whole-track path in getTrackData.
            val useSegments = track.segments.size > 1
            for (segment in track.segments) {
                var startId: Long = -1
                var stopId: Long = -1
                val points = segment.points
                val pointCount: Int = points?.size ?: 0
                for (k in 0 until pointCount) {
                    val point = points!![k]

                    cv.put("lat", point.latitude)
                    cv.put("lon", point.longitude)

                    // The trackInfo flags decide which optional columns are stored: isRecorded
                    // stores altitude, isElevated stores time, isHighlighted or isLocked stores
                    // speed, and isSelected stores accuracy.
                    if (trackInfo != null) {
                        if (trackInfo.isRecorded) {
                            cv.put("alt", point.altitude)
                        }
                        if (trackInfo.isElevated) {
                            cv.put("time", point.time)
                        }
                        if (trackInfo.isHighlighted || trackInfo.isLocked) {
                            cv.put("speed", point.speed)
                        }
                        if (trackInfo.isSelected) {
                            cv.put("acc", point.accuracy)
                        }
                    }
                    val pId = database.insert("trackpoints", "track_id", cv)

                    if (useSegments) {
                        if (k == 0) {
                            startId = pId
                        }
                        if (k == pointCount - 1) {
                            stopId = pId
                        }
                    }
                }
                if (useSegments) {
                    val segCV = ContentValues()
                    segCV.put("track_id", result)
                    segCV.put("tpStartId", startId)
                    segCV.put("tpStopId", stopId)
                    database.insert("tracksegments", "track_id", segCV)
                }
            }
            database.setTransactionSuccessful()

            return result

        } catch (e: Exception) {
            LogUtil.logException(e)
            return -1
        } finally {
            database.endTransaction()
        }
    }

    private fun countTrackSegments(trackId: Long): Long {
        val sql = "SELECT Count(*) FROM tracksegments where track_id=?"
        val statement = database.compileStatement(sql)
        statement.bindLong(1, trackId)
        return statement.use { it.simpleQueryForLong() }
    }

    /**
     * Returns 0 and adds nothing when the recording has no segment rows. Otherwise, if points
     * exist past the last segment end, that tail is closed first. For example, with 2 segments
     * ending at id 80 and the highest id at 95, the range 81..95 is added and 3 is returned.
     */
    private fun countAndCloseSegments(): Int {
        var segmentCount = countTrackSegments(64558L).toInt()
        if (segmentCount <= 0) return 0

        val lastSegTPId = queryMaxSegmentEnd(64558L)
        val maxTPId = aggregateTrackPointColumn(IntervalCodec.AggregateFunction.MAX, 64558L)
        if (maxTPId > lastSegTPId) {
            markSegmentEnd()
            segmentCount++
        }
        return segmentCount
    }

    /**
     * The recording's start time is used only when it is within one hour of now; otherwise the
     * current time is stored. For example, a start 30 minutes ago is kept, while one 2 hours ago
     * is replaced by now.
     */
    private fun resolveStartTime(tData: AggregatedTrack): Long {
        val start = tData.startTime
        val referenceTime = System.currentTimeMillis()
        // If the times diff by more than 60 minutes just set current time.
        var time = referenceTime
        if (abs(referenceTime - start) <= 60 * 60 * 1000L) {
            time = start
        }
        return time
    }

    /**
     * The segments come back without an ORDER BY, each as a marker whose minTime and maxTime hold
     * point ids. On a query error the list is empty.
     */
    private fun queryTrackSegments(trackId: Long): ArrayList<TrackInfo.TrackMarker> {
        val retval = ArrayList<TrackInfo.TrackMarker>()

        val c: Cursor?
        try {
            val whereArgs = arrayOf(trackId.toString())
            c = database.query(
                "tracksegments",
                arrayOf("_id", "track_id", "name", "tpStartId", "tpStopId"),
                "track_id=?",
                whereArgs,
                null,
                null,
                null
            )
        } catch (e: Exception) {
            LogUtil.logException(e)
            return retval
        }

        try {
            c.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                    var name = c.getString(c.getColumnIndexOrThrow("name"))
                    if (name == null) name = ""
                    val marker = TrackInfo.TrackMarker(id, name, trackId)
                    marker.minTime = c.getLong(c.getColumnIndexOrThrow("tpStartId"))
                    marker.maxTime = c.getLong(c.getColumnIndexOrThrow("tpStopId"))
                    retval.add(marker)
                }
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }

        return retval
    }

    /**
     * Returns null for a null or empty list.
     */
    private fun insertTracks(
        tracks: List<Track>?,
        nameArg: String?,
        descArg: String?,
        listener: TrackImportListener?
    ): LongArray? {
        if (tracks.isNullOrEmpty()) {
            return null
        }

        val name: String?

        if (nameArg == null || nameArg.isBlank()) {
            name = null
        } else {
            name = nameArg.trim()
        }

        // A single track takes the trimmed name and gets no folder. Several tracks go into a
        // folder named after the trimmed name, or after the formatted current time when no name is
        // given, and each keeps its own name. For example, three tracks labeled "Hike" end up in
        // folder "Hike" under their original names.
        var folderName: String? = name
        if (tracks.size == 1) {
            name?.let {
                tracks[0].trackInfo!!.name = it
            }
            folderName = null
        } else if (tracks.size > 1) {
            if (folderName == null) {
                folderName = DateFormatter.formatMillis(System.currentTimeMillis())
            }
        } else {
            folderName = null
        }

        // The folder insert is inside the transaction too. If any insertTrack returns -1, the
        // early return skips setTransactionSuccessful, so the folder and all tracks are rolled
        // back and null is returned.
        database.beginTransaction()
        var folderId: Long = -1
        if (folderName != null) {
            folderId = insertTrackFolder(appContext, folderName)
        }

        val ids = ArrayList<Long>()
        var trackName = name
        try {
            for (nextTrack in tracks) {
                // Tracks without segments are skipped, and their ids are absent from the result.
                if (!nextTrack.hasSegments()) continue

                val info = nextTrack.trackInfo
                if (folderId != -1L) {
                    info!!.parentId = folderId
                    trackName = info.name
                }

                val trackId = insertTrack(nextTrack, trackName, descArg)
                if (trackId == -1L) return null
                ids += trackId
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        return if (ids.size > 0) {
            ids.toLongArray()
        } else {
            null
        }
    }

    /**
     * Aggregate over the ids of the track points of the given track, e.g.
     * "SELECT MAX(_id) FROM trackpoints WHERE track_id=?"
     */
    private fun aggregateTrackPointColumn(function: IntervalCodec.AggregateFunction, trackId: Long): Long {
        // Aggregates point row ids, which trackWithSegments and countAndCloseSegments compare
        // against segment ends. Returns -1 if the query fails.
        try {
            val sql = "SELECT ${function.sqlName()}(_id) FROM trackpoints WHERE track_id=?"
            val statement = database.compileStatement(sql)
            statement.bindLong(1, trackId)
            return statement.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
        return -1
    }

    /**
     * Starts a specific external activity by package and class name, passing a share Uri with a
     * read grant and the KML MIME type. startActivity throws ActivityNotFoundException when no
     * such activity is installed.
     */
    private fun openInEarth(context: Context, file: File) {
        val intent = Intent().setClassName("com.google.earth", "com.google.earth.EarthActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(SharedFiles.getShareUri(context, file), "application/vnd.google-earth.kml+xml")
        intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour")
        context.startActivity(intent)
    }


    /**
     * getInstance, used by runInBackground, comes from DatabaseHolder, which is given the private
     * constructor.
     */
    companion object : DatabaseHolder<TrackRepository, Context>(::TrackRepository) {

        /**
         * These are the columns queryTracks reads to build TrackInfo, including the flag, folder
         * and parent fields.
         */
        private val TRACK_COLUMNS = arrayOf(
            "_id",
            "name",
            "activity",
            "desc",
            "distance",
            "duration",
            "time",
            "points",
            "segments",
            "imported",
            "itemType",
            "parentId",
            "global_id"
        )

        /**
         * Shared by queryTrackPointRows and getFirstTrackPoint, so every row reaching
         * cursorToTrackPoint has the columns it reads.
         */
        private val TRACKPOINT_COLUMNS =
            arrayOf(
                "_id",
                "track_id",
                "lat",
                "lon",
                "speed",
                "alt",
                "course",
                "acc",
                "time",
                "dpc"
            )

        /**
         * Opens the map activity class from MapSettings with an ACTION_VIEW intent. The extras
         * carry the view kind, the track ids and whether to center on them, and SINGLE_TOP lets an
         * existing top instance receive the intent.
         */
        fun startTracksActivity(activity: FragmentActivity, trackIds: LongArray, center: Boolean = true) {
            val intent = Intent(activity, MapSettings.getSpecifics(activity).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("com.miberen.view.what", "com.miberen.view.tracks")
            intent.putExtra("trackIds", trackIds)
            intent.putExtra("centerMapOnTrack", center)
            activity.startActivity(intent)
        }

        fun viewTracks(activity: FragmentActivity, trackId: Long) {
            startTracksActivity(activity, longArrayOf(trackId))
        }

        /**
         * Same intent shape as startTracksActivity, but with the segment view kind, one track id
         * and the segment index.
         */
        fun viewTrackSegment(activity: FragmentActivity, trackId: Long, segmentNo: Int) {
            val intent = Intent(activity, MapSettings.getSpecifics(activity).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("com.miberen.view.what", "com.miberen.view.track_segment")
            intent.putExtra("trackId", trackId)
            intent.putExtra("track.segment", segmentNo)
            activity.startActivity(intent)
        }

        /**
         * Exports the track as KML in the background and shows it in Google Earth.
         */
        fun runInBackground(activity: FragmentActivity, trackId: Long) {
            // A new IO-dispatcher coroutine exports the KML and then starts the external activity.
            // Nothing ties that coroutine to the activity's lifecycle.
            val trackRepository = getInstance(activity)
            CoroutineScope(Dispatchers.IO).launch {
                val kmlFile = trackRepository.exportTrackToKml(activity, trackId)
                trackRepository.openInEarth(activity, kmlFile)
            }
        }

    }
}
