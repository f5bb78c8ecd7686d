/*
 * Stores routes in a local SQLite database with four tables: route rows, plus route points,
 * contour points and turn instructions linked to them by route_id. One writable connection is
 * opened through RouteDbHelper at construction, and every query and write uses it. Writes that
 * touch several tables run inside a transaction, so a route and its child rows are stored or
 * removed together. Imports pass a file through a format-specific importer into a
 * GpxTrackRecorder, and the first segment of the first track is stored as a route. Exports load
 * routes back into RouteResult objects and hand them to a GPX, KML or KMZ writer. Registered
 * listeners are notified only by updateRouteValues and the two updaters that call it.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

import app.gpx.FileExporter
import app.gpx.GpxHandlerFactory
import app.gpx.GpxTrackRecorder
import app.gpx.ImportCallback
import app.gpx.KmlImporter
import app.gpx.KmlWriter
import app.gpx.KmzFormat
import app.gpx.KmzWriter
import app.gpx.RouteGpxWriter
import app.gpx.TcxImporter
import app.gpx.WaypointImporter

import app.overlay.ListProvider

import app.res.ids.ResourceIdSetH
import app.res.strings.CommonStrings

import app.util.ErrorLog
import app.util.GeoUtils
import app.util.IntervalCodec
import app.util.PointReducer

import com.miberen.mapapp.DatabaseHolder
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileExportUtils
import com.miberen.mapapp.FileExportUtils.ExportFormat
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.ShapeStoreListener

import geo.BoundingBox
import geo.FolderItem
import geo.GeoPoint
import geo.RouteInfo
import geo.RouteInstruction
import geo.RouteInstruction.TurnSign
import geo.RouteResult
import geo.SegmentType
import geo.TrackPoint

import java.io.File
import java.io.IOException

import org.json.JSONException
import org.xml.sax.SAXException

/**
 * Object representing and providing access to the local route database including the
 * [GeoPoint] that represents the waypoints and control points (if there are any) of a route.
 *
 */
class RouteDatabase internal constructor(context: Context) : DatabaseProvider, ListProvider, ShapeStoreListener {

    /**
     * The application context, not the one passed in, is kept for the object's lifetime and
     * resolves strings in copyRoute and buildFileName.
     */
    private val appContext = context.applicationContext
    /**
     * getWritableDatabase runs onCreate or onUpgrade on first open, so constructing this object
     * can run schema migrations on the calling thread.
     */
    private val database = RouteDbHelper(appContext).writableDatabase
    /**
     * Guarded by synchronizing on the list itself. notifyRoutesChanged copies it before calling
     * out, so a listener can add or remove listeners during a callback without disturbing the
     * loop.
     */
    private val listeners = ArrayList<RouteChangeListener>()

    /**
     * Creates and upgrades the tables of the route database.
     */
    class RouteDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

        // Index on route_id of the points table. onCreate builds it for new databases and the
        // version 5 step builds it for old ones. It has no IF NOT EXISTS, so running it when the
        // index already exists fails, and that step logs the failure.
        private val createIndexSql = "CREATE INDEX ${RP_ROUTE_IDS} ON ${T_ROUTEPOINTS}(route_id)"

        // For a fresh install this builds the full current schema, so it must contain every column
        // the onUpgrade steps add. A SQLException is logged and swallowed instead of propagating,
        // so SQLiteOpenHelper still records the new version.
        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS $T_ROUTES ($C_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,$C_NAME TEXT,$C_ACTIVITY TEXT,$C_DESC TEXT,$C_ICON INTEGER,$C_DISTANCE DOUBLE,$C_POINT_COUNT INTEGER,$C_TIME INTEGER,$C_ELEVATION INTEGER DEFAULT 0,$C_SOURCE INTEGER DEFAULT 0,$C_ROUTING_TIME INTEGER,$C_BBOX TEXT,$C_VEHICLE_TYPE TEXT,$C_ASCENT DOUBLE,$C_DESCENT DOUBLE,$C_IS_IMPORTED INTEGER,$C_RATING INTEGER DEFAULT 0,$C_PROVIDER TEXT,$C_ENGINE TEXT,$C_INSTRS TEXT,$C_ITEM_TYPE INTEGER DEFAULT 0,$C_PARENT_ID INTEGER DEFAULT -1,$C_GLOBAL_ID INTEGER DEFAULT -1);")
                db.execSQL("CREATE TABLE IF NOT EXISTS $T_ROUTEPOINTS ($C_ID INTEGER PRIMARY KEY AUTOINCREMENT,$C_ROUTE_ID INTEGER NOT NULL,$C_LAT DOUBLE NOT NULL,$C_LON DOUBLE NOT NULL,$C_ALT DOUBLE,$C_LABEL TEXT);")
                db.execSQL("CREATE TABLE IF NOT EXISTS $T_ROUTECONTOUR ($C_ID INTEGER PRIMARY KEY AUTOINCREMENT,$C_ROUTE_ID INTEGER NOT NULL,$C_LAT DOUBLE NOT NULL,$C_LON DOUBLE NOT NULL,$C_ALT DOUBLE);")
                db.execSQL("CREATE TABLE IF NOT EXISTS $T_INSTRUCTIONS ($C_ID INTEGER PRIMARY KEY AUTOINCREMENT,$C_ROUTE_ID INTEGER NOT NULL,$C_INSTR_TXT TEXT,$C_DISTANCE DOUBLE,$C_ROUTING_TIME INTEGER,$C_INTERVAL TEXT,$C_SIGN INTEGER DEFAULT 0,$C_EXIT_NO INTEGER,$C_TURN_ANGLE DOUBLE);")
                // Runs after the points table is created because the index refers to that table.
                db.execSQL(createIndexSql)
            } catch (se: SQLException) {
                ErrorLog.logException(se)
            }
        }

        // A step runs when the stored version is below its number and the target version is at or
        // above it. Upgrading from 3 to 12 therefore applies steps 4 through 12 in order. A new
        // version needs a new step here, the same column in onCreate, and a higher DB_VERSION.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2 && newVersion >= 2) {
                // Steps 2 and 3 have no try/catch, so a failure here propagates out of onUpgrade.
                db.execSQL("ALTER TABLE $T_ROUTEPOINTS ADD COLUMN $C_LABEL Text;")
            }
            if (oldVersion < 3 && newVersion >= 3) {
                db.execSQL("CREATE TABLE IF NOT EXISTS $T_ROUTECONTOUR ($C_ID INTEGER PRIMARY KEY AUTOINCREMENT,$C_ROUTE_ID INTEGER NOT NULL,$C_LAT DOUBLE NOT NULL,$C_LON DOUBLE NOT NULL,$C_ALT DOUBLE);")
            }
            if (oldVersion < 4 && newVersion >= 4) {
                ErrorLog.logWarning("Upgrading route database from version $oldVersion to $newVersion")
                // Each step from 4 onward catches exceptions inside its transaction and still
                // marks it successful. A failing ALTER, such as one adding a column that already
                // exists, is logged, and the upgrade goes on. Statements before the failure in the
                // same step are kept; statements after it are skipped.
                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_ITEM_TYPE INTEGER DEFAULT 0;")
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_PARENT_ID INTEGER DEFAULT -1;")
                    } catch (ex: Exception) {
                        ErrorLog.logException(ex)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    try {
                        ErrorLog.logWarning("Upgrading route db to version 5. Creating index and adding column...")
                        ErrorLog.logWarning(createIndexSql)
                        // Runs the same SQL as onCreate, so this step only succeeds on databases
                        // that were created before the index existed.
                        db.execSQL(createIndexSql)
                    } catch (ex: Exception) {
                        ErrorLog.logException(ex)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    try {
                        ErrorLog.logWarning("Upgrading route db to version 6. Adding column elev...")
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_ELEVATION INTEGER DEFAULT 0;")
                    } catch (ex: Exception) {
                        ErrorLog.logException(ex)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 7 && newVersion >= 7) {
                ErrorLog.logWarning("Upgrading route db to version 7. Adding routing columns ...")
                db.beginTransaction()
                try {
                    try {
                        // If one of these six ALTERs fails, the later ones in this block are
                        // skipped, and their columns stay missing until onCreate-level recreation.
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_SOURCE INTEGER DEFAULT 0;")
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_ROUTING_TIME INTEGER;")
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_BBOX TEXT;")
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_VEHICLE_TYPE TEXT;")
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_ASCENT DOUBLE;")
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_DESCENT DOUBLE;")
                    } catch (e: Exception) {
                        ErrorLog.logException(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 8 && newVersion >= 8) {
                ErrorLog.logWarning("Upgrading route db to version 8. Adding route instructions table ...")
                db.beginTransaction()
                try {
                    try {
                        // Uses the same definition as the instructions table in onCreate. IF NOT
                        // EXISTS makes this a no-op when the table is already there.
                        db.execSQL("CREATE TABLE IF NOT EXISTS $T_INSTRUCTIONS ($C_ID INTEGER PRIMARY KEY AUTOINCREMENT,$C_ROUTE_ID INTEGER NOT NULL,$C_INSTR_TXT TEXT,$C_DISTANCE DOUBLE,$C_ROUTING_TIME INTEGER,$C_INTERVAL TEXT,$C_SIGN INTEGER DEFAULT 0,$C_EXIT_NO INTEGER,$C_TURN_ANGLE DOUBLE);")
                    } catch (ex: Exception) {
                        ErrorLog.logException(ex)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_GLOBAL_ID INTEGER DEFAULT -1;")
                    } catch (ex: Exception) {
                        ErrorLog.logException(ex)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_RATING INTEGER DEFAULT 0;")
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_PROVIDER TEXT;")
                    } catch (ex: Exception) {
                        ErrorLog.logException(ex)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 11 && newVersion >= 11) {
                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_ENGINE TEXT;")
                    } catch (ex: Exception) {
                        ErrorLog.logException(ex)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE $T_ROUTES ADD COLUMN $C_INSTRS TEXT;")
                    } catch (ex: Exception) {
                        ErrorLog.logException(ex)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object {
            private const val DB_NAME = "routes.db"
            /**
             * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs with
             * the old and new values.
             */
            private const val DB_VERSION = 12
        }
    }

    override fun getDatabase(): SQLiteDatabase {
        // Exposes the shared connection. Writes made through it bypass this class's transactions
        // and listener notifications.
        return database
    }

    /**
     * Lists only rows with item type 1, the kind createRoute makes, sorted by name. Only the id
     * and name reach each FolderItem, and its third argument is always true.
     */
    override fun getItems(): List<FolderItem> {
        val result = ArrayList<FolderItem>()
        val projection = arrayOf(C_ID, C_NAME, C_DESC, C_ICON, C_ITEM_TYPE, C_GLOBAL_ID)
        val selection = "$C_ITEM_TYPE=?"
        val selectionArgs = arrayOf("1")
        val sortOrder = "$C_NAME ASC"
        database.query(T_ROUTES, projection, selection, selectionArgs, null, null, sortOrder).use { c ->
            while (c.moveToNext()) {
                val itemId = c.getLong(c.getColumnIndexOrThrow(C_ID))
                val name = c.getString(c.getColumnIndexOrThrow(C_NAME))
                result.add(FolderItem(itemId, name, true))
            }
        }
        return result
    }

    override fun export(
        ctx: Context,
        format: ExportFormat,
        toDir: File,
        fileName: String?,
        itemIDs: LongArray,
    ): File? {
        // An empty id array returns null and creates no file.
        if (itemIDs.isEmpty()) {
            return null
        }

        val list = ArrayList<RouteResult>()
        val routeList = ArrayList<RouteInfo>()
        // An id with no route row is skipped without notice, so the export can hold fewer routes
        // than requested.
        for (routeId in itemIDs) {
            val routeInfo = getRoute(routeId)
            if (routeInfo != null) {
                val points = getRoutePoints(routeId)
                val contourPoints = getContourPoints(routeId)
                // The bounding box prefers the contour. getContourPoints gives null when the route
                // has no contour rows, and then the route points, which may be an empty list, set
                // the box.
                val pointsForBBox: List<GeoPoint>? = contourPoints ?: points
                if (pointsForBBox == null) {
                    continue
                }
                val bbox = BoundingBox.fromPointList(pointsForBBox)
                list.add(RouteResult(routeInfo, bbox, points!!, contourPoints, null))
                routeList.add(routeInfo)
            }
        }

        // An explicit fileName gets the format's extension through withExtension. Otherwise
        // buildFileName derives a name from the loaded routes.
        val file = File(toDir, if (fileName != null) FileExportUtils.withExtension(fileName, format) else buildFileName(format, routeList))
        // Only GPX, KML and KMZ have writers. Any other format throws IllegalArgumentException
        // after the File object is built but before anything is written.
        val fileExporter: FileExporter<RouteResult>? = when (format) {
            ExportFormat.GPX -> {
                RouteGpxWriter(ctx.getString(ResourceIdSetH.gpxCreator))
            }
            ExportFormat.KML -> {
                KmlWriter()
            }
            ExportFormat.KMZ -> {
                KmzWriter()
            }
            else -> null
        }
        if (fileExporter == null) {
            throw IllegalArgumentException()
        }
        fileExporter.export(ctx, file, list, fileName)
        return file
    }

    fun copyRoute(routeId: Long, asTrack: Boolean): Long {
        // Returns -1 when the route row is missing, and also further down when it has no points.
        val routeInfo = getRoute(routeId) ?: return -1L
        val sb = StringBuilder()
        // With asTrack the name becomes the original name followed by the text of
        // ResourceIdBlockE.reversed in parentheses, and the point order is reversed. Otherwise the
        // name comes from the copyOf format string.
        if (asTrack) {
            sb.append(routeInfo.name)
            sb.append(" (")
            sb.append(appContext.getString(ResourceIdBlockE.reversed))
            sb.append(")")
        } else {
            sb.append(appContext.getString(ResourceIdBlockE.copyOf, routeInfo.name))
        }
        // The loaded RouteInfo is renamed and reused for the insert, so the copy keeps its other
        // fields. The new row gets its own id from insertRoute.
        routeInfo.name = sb.toString()
        val bbox = BoundingBox()
        val path = getRoutePoints(routeId)
        val contour = getContourPoints(routeId)
        if (path != null && path.isNotEmpty()) {
            if (asTrack) {
                path.reverse()
            }
            // The contour is reversed, and used for the box, only when asTrack is set and the
            // contour is non-empty. Otherwise the path sets the box and the contour is passed on
            // in its stored order.
            if (asTrack && contour != null && contour.isNotEmpty()) {
                contour.reverse()
                bbox.setFrom(BoundingBox.fromPointList(contour))
            } else {
                bbox.setFrom(BoundingBox.fromPointList(path))
            }
            return insertRoute(RouteResult(routeInfo, bbox, path, contour))
        }
        return -1L
    }

    fun deleteRoutes(routeIds: LongArray) {
        try {
            // Each deleteRoute opens a nested transaction. deleteRoute catches its own errors and
            // does not mark that inner transaction successful, so under Android's
            // nested-transaction rules one failed id rolls back the whole batch when this outer
            // transaction ends. Deletions notify no listeners.
            database.beginTransaction()
            for (routeId in routeIds) {
                deleteRoute(routeId)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * load all existing routes from the Route database and generate a unique route name for a new route.
     *
     * @param baseName Base of the route name.
     *
     * @return The route name with the postfix added.
     */
    fun uniqueRouteName(baseName: String): String {
        val columns = arrayOf(C_ID, C_NAME)
        val nameList = ArrayList<String>()
        // Reads the names of every row, including item-type-1 entries.
        database.query(T_ROUTES, columns, null, null, null, null, null).use { c ->
            if (c.moveToFirst()) {
                do {
                    // Names are trimmed and lowercased, so the check below ignores case. A row
                    // whose name is null makes !! throw NullPointerException, and nothing here
                    // catches it.
                    nameList.add(c.getString(c.getColumnIndexOrThrow(C_NAME))!!.trim().lowercase())
                } while (c.moveToNext())
            }
        }

        val sb = StringBuilder(baseName)
        sb.append(" ")
        // Tries suffixes 1 to 998. With base "Trip" and the names "trip 1" and "trip 2" already
        // present, it returns "Trip 3". If every suffix is taken, baseName comes back unchanged,
        // and that name may already exist.
        for (i in 1..998) {
            val length = sb.length
            sb.append(i.toString())
            if (nameList.contains(sb.toString().lowercase()) == false) {
                return sb.toString()
            } else {
                // Cuts the buffer back to the base name and its space before the next number is
                // tried.
                sb.delete(length, sb.length)
            }
        }
        return baseName; // fall back
    }

    /**
     * Returns the first/start/inital point of the path.
     *
     * @param routeId The route ID.
     *
     * @return The first point of the path.
     */
    fun getFirstRoutePoint(routeId: Long): GeoPoint? {
        // Uses limit "1" and no ORDER BY, so the row returned is whichever one SQLite yields first
        // for this route_id. getRoutePoints likewise relies on the order SQLite returns rows in.
        database.query(T_ROUTEPOINTS, ALL_ROUTEPOINT_COLS, "route_id=?", arrayOf(routeId.toString()), null, null, null, "1").use { c ->
            if (c.moveToFirst()) {
                return readRoutePoint(c)
            }
        }
        return null
    }

    /** Writes the route's name and point and instruction counts to the log (route list debug item 21). */
    fun debugRoute(routeId: Long) {
        val route = getRoute(routeId)
        // A missing route logs the name as null. An instruction count of -1 means the count query
        // failed.
        android.util.Log.d("RouteDatabase", "route $routeId '${route?.name}': " +
            "${getRoutePoints(routeId)?.size ?: 0} points, ${countInstructions(routeId)} instructions")
    }

    fun getContourPoints(routeId: Long): ArrayList<GeoPoint>? {
        // Returns null, not an empty list, when the route has no contour rows.
        return queryContour("route_id=?", arrayOf(routeId.toString()), null)
    }

    fun countRoutes(): Long {
        return try {
            // Counts every row in the routes table, item-type-1 entries included. It returns -1 on
            // failure, which tells an error apart from an empty table.
            database.compileStatement("SELECT COUNT(${C_ID}) FROM ${T_ROUTES}").use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            -1L
        }
    }

    /**
     * Loads the route info object with the given ID.
     *
     * @param routeId The route ID.
     *
     * @return The route info if found.
     */
    fun getRoute(routeId: Long) = queryRoutes("_id=?", arrayOf(routeId.toString()), null, null).firstOrNull()

    /**
     * Returns a list with [RouteInfo] for the supplied [IDs][ids].
     *
     * @param ids The [RouteInfo]'s IDs.
     *
     * @return A list with the [RouteInfo].
     */
    fun getRoutesByIds(ids: List<Number>): List<RouteInfo>? {
        // An empty list returns null. A non-empty list where no id matches returns an empty list
        // instead.
        if (ids.isEmpty()) {
            return null
        }

        // Builds one bound placeholder per id. For ids [4, 9] the selection is "_id IN (?, ?)"
        // with arguments ["4", "9"]. Each Number goes through toLong, so 4.7 is looked up as 4.
        val strBuff = StringBuilder(C_ID).append(" IN (")
        val routeIds = Array(ids.size) {""}
        for (i in ids.indices) {
            strBuff.append("?")
            if (i < ids.size - 1) {
                strBuff.append(", ")
            }
            routeIds[i] = ids[i].toLong().toString()
        }

        strBuff.append(")")

        return queryRoutes(strBuff.toString(), routeIds, null, null)
    }

    fun getRoutesByIdArray(ids: LongArray): List<RouteInfo>? {
        return getRoutesByIds(ids.toList())
    }

    fun getInstructions(routeId: Long): ArrayList<RouteInstruction>? {
        // Returns null when the route has no instruction rows.
        return queryInstructions("${C_ROUTE_ID} =?", arrayOf(routeId.toString()), null)
    }

    fun countInstructions(routeId: Long): Long {
        return try {
            // The id is concatenated into the SQL, not bound. It is a Long, so the text holds only
            // digits and possibly a minus sign. Any failure returns -1.
            database.compileStatement("SELECT COUNT(*) FROM ${T_INSTRUCTIONS} WHERE ${C_ROUTE_ID}=${routeId}").use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            -1L
        }
    }

    /**
     * Queries the route points for the given route.
     *
     * @param routeId The route ID.
     *
     * @return list of the points for the route.
     */
    fun getRoutePoints(routeId: Long): ArrayList<GeoPoint>? {
        // queryRoutePoints always returns a list, empty when there are no rows, even though the
        // declared type is nullable.
        return queryRoutePoints("route_id=?", arrayOf(routeId.toString()), null)
    }

    /**
     * Uses preferredFormat if given, otherwise the format resolved from the uri. An unresolvable
     * format throws IllegalArgumentException with the unknownFormat text. Formats without an
     * importer, or files with no points in their first segment, return null. A SAXException is
     * rethrown as IOException carrying only its message.
     */
    @Throws(IOException::class, JSONException::class)
    fun importRoute(
        ctx: Context,
        preferredFormat: ExportFormat?,
        uri: Uri,
        routeName: String?,
        callback: ImportCallback?,
        options: ImportOptions?,
    ): LongArray? {
        val importFormat = preferredFormat ?: FileExportUtils.resolveFormat(ctx, uri)
            ?: throw IllegalArgumentException(ctx.getString(CommonStrings.unknownFormat))
        val importOptions = options ?: ImportOptions()
        // GPX, KML, KMZ and TCX have importers. GpxHandlerFactory is constructed with true.
        val wpImporter: WaypointImporter? = when (importFormat) {
            ExportFormat.GPX -> { GpxHandlerFactory(true) }
            ExportFormat.KML -> { KmlImporter() }
            ExportFormat.KMZ -> { KmzFormat()}
            ExportFormat.TCX -> { TcxImporter() }
            else -> null
        }
        if (wpImporter != null) {
            try {
                val converter = GpxTrackRecorder()
                wpImporter.importInto(ctx, converter, uri, callback)
                val tracks = converter.getTracks()
                if (tracks.isNotEmpty()) {
                    // Only the first segment of the first track is stored. Further tracks and
                    // segments in the file are dropped.
                    val tmpTrack = tracks[0]
                    if (tmpTrack.hasSegments()) {
                        val tmpList = tmpTrack.segments.first().points
                        if (tmpList?.isNotEmpty() == true) {
                            val list = tmpTrack.segments.first().points!!
                            // When routeName is null, the route is named with the
                            // CommonStrings.routes text.
                            val name = routeName ?: ctx.getString(CommonStrings.routes)

                            // On success the array holds exactly one row id, the one from
                            // insertTrackRoute.
                            return insertTrackRoute(list, name, importOptions.simplify)
                        }
                    }
                }
            } catch (e: SAXException) {
                throw IOException(e.localizedMessage)
            }
        }

        return null
    }

    fun addListener(l: RouteChangeListener) {
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    fun removeListener(l: RouteChangeListener): Boolean {
        synchronized(listeners) {
            // Returns false when l was not registered.
            return listeners.remove(l)
        }
    }

    /**
     * Writes the route to the local database.
     * The result will be returned with the row-ID of the persisted [RouteInfo].
     *
     * @param route The route result object.
     *
     * @return The row-ID of the stored route or -1 if an error occured.
     */
    fun insertRoute(route: RouteResult): Long {
        val routeInfo = route.routeInfo
        val now = System.currentTimeMillis()
        // Distance is measured along the waypoints when present, otherwise along the settle
        // points. The point count below always comes from the settle points.
        val dist = GeoUtils.geometry.pathLength(route.waypoints ?: route.routeSettlePoints)
        // Stays -1 until the insert succeeds. Any exception below returns -1 after the transaction
        // is rolled back.
        var id = -1L

        try {
            database.beginTransaction()

            val values = ContentValues()
            values.put(C_NAME, routeInfo.name)
            values.put(C_POINT_COUNT, route.routeSettlePoints.size)
            values.put(C_DISTANCE, dist)
            values.put(C_ROUTING_TIME, routeInfo.endTime)
            values.put(C_TIME, now)
            values.put(C_IS_IMPORTED, 0)
            values.put(C_VEHICLE_TYPE, route.title)
            // The vehicle, ascend and descend columns receive title, startX and startY. None of
            // the three are in ALL_ROUTE_COLS, so queryRoutes does not read them back.
            values.put(C_ASCENT, route.startX)
            values.put(C_DESCENT, route.startY)
            // The status, version, startName, endName and type fields go into columns that
            // queryRoutes maps back onto the same fields.
            values.put(C_ELEVATION, routeInfo.status)
            values.put(C_SOURCE, routeInfo.version)
            values.put(C_PROVIDER, routeInfo.startName)

            // The engine column is set only for a non-null endName, while the provider column is
            // always put, including as NULL.
            routeInfo.endName?.let {
                values.put(C_ENGINE, it)
            }

            if (route.hasAlerts) {
                // The type value is stored only when the route has alerts. queryRoutes turns it
                // back with SegmentType.fromValue.
                values.put(C_INSTRS, routeInfo.type.value)
            }

            values.put(C_PARENT_ID, routeInfo.parentId)

            if (routeInfo.description.isNullOrBlank() == false) {
                values.put(C_DESC, routeInfo.description)
            }
            id = database.insert(T_ROUTES, C_NAME, values)

            // insert the route points if there are any
            if (route.hasSettlePoints) {
                // A single ContentValues is reused. route_id stays set, and each put replaces the
                // previous lat and lon. Altitude and label are not written for these points.
                val routePointValues = ContentValues()
                routePointValues.put(C_ROUTE_ID, id)
                for (gp in route.routeSettlePoints) {
                    routePointValues.put(C_LAT, gp.latitude)
                    routePointValues.put(C_LON, gp.longitude)
                    database.insert(T_ROUTEPOINTS, C_ROUTE_ID, routePointValues)
                }
            }

            // insert the control points if we have some
            if (route.hasWaypoints) {
                // Contour rows also carry altitude, unlike the route points above.
                val contourPointValues = ContentValues()
                contourPointValues.put(C_ROUTE_ID, id)
                for (cp in route.waypoints!!) {
                    contourPointValues.put(C_LAT, cp.latitude)
                    contourPointValues.put(C_LON, cp.longitude)
                    contourPointValues.put(C_ALT, cp.altitude)
                    database.insert(T_ROUTECONTOUR, C_ROUTE_ID, contourPointValues)
                }
            }

            // insert the instructions if there are any
            if (route.hasAlerts) {
                val instrValues = ContentValues()
                instrValues.put(C_ROUTE_ID, id)

                for (instr in route.alerts!!) {
                    instrValues.put(C_INSTR_TXT, instr.text)
                    instrValues.put(C_ROUTING_TIME, instr.duration)
                    instrValues.put(C_DISTANCE, instr.distance)
                    // The start and end indices are packed into one text column by IntervalCodec.
                    // queryInstructions decodes them back into a two-element array.
                    instrValues.put(C_INTERVAL, IntervalCodec.encode(intArrayOf(instr.startIndex, instr.endIndex)))
                    // Stored as the enum ordinal, so reordering TurnSign entries changes the
                    // meaning of existing rows. queryInstructions indexes the entries by this
                    // number.
                    instrValues.put(C_SIGN, instr.sign.ordinal)
                    // Exit number and turn angle are written only for the two roundabout signs.
                    // queryInstructions reads them back only for those signs.
                    if (instr.sign == TurnSign.UseRoundabout || instr.sign == TurnSign.UseRoundaboutLeft) {
                        instrValues.put(C_EXIT_NO, instr.exitNumber)
                        instrValues.put(C_TURN_ANGLE, instr.turnAngleDeg)
                    }
                    database.insert(T_INSTRUCTIONS, C_ROUTE_ID, instrValues)
                }
            }

            database.setTransactionSuccessful()

        } catch (e: Exception) {
            ErrorLog.logException(e)
            return -1L
        } finally {
            database.endTransaction()
        }
        return id
    }

    /**
     * Replaces the row's name, point count, distance and time, then deletes and rewrites all of
     * its route points. Contour and instruction rows are left untouched, and no listener is
     * notified. Returns routeInfo.id on success, or -1 after a logged rollback.
     */
    fun updateRoute(routeInfo: RouteInfo, routePoints: List<GeoPoint>): Long {
        var result = -1L
        try {
            val id = arrayOf(routeInfo.id.toString())
            database.beginTransaction()
            val now = System.currentTimeMillis()
            val dist = GeoUtils.geometry.pathLength(routePoints)
            val values = ContentValues()
            values.put(C_NAME, routeInfo.name)
            values.put(C_POINT_COUNT, routePoints.size)
            values.put(C_DISTANCE, dist)
            values.put(C_TIME, now)

            database.update(T_ROUTES, values, "_id=?", id)
            database.delete(T_ROUTEPOINTS, "route_id=?", id)
            val routePointValues = ContentValues()
            routePointValues.put(C_ROUTE_ID, routeInfo.id)
            for (gp in routePoints) {
                routePointValues.put(C_LAT, gp.latitude)
                routePointValues.put(C_LON, gp.longitude)
                // A point's "label" tag is stored in the label column, and readRoutePoint restores
                // it as the same tag.
                val lbl = gp.getTag("label")
                if (lbl != null) {
                    routePointValues.put(C_LABEL, lbl)
                } else {
                    // Needed because the ContentValues is reused. Without it, an unlabelled point
                    // would inherit the previous point's label.
                    routePointValues.remove(C_LABEL)
                }

                database.insert(T_ROUTEPOINTS, C_ROUTE_ID, routePointValues)
            }
            database.setTransactionSuccessful()
            result = routeInfo.id
        } catch (e: Exception) {
            ErrorLog.logException(e)
        } finally {
            database.endTransaction()
        }
        return result
    }

    fun updateParentIds(items: List<RouteInfo>) {
        // The catch sits inside the transaction and success is still marked. Updates made before a
        // failing item are kept, and the remaining items are skipped.
        database.beginTransaction()
        try {
            try {
                // One ContentValues is reused. Only parentId changes between items.
                val cv = ContentValues()
                items.forEach {
                    val id = arrayOf(it.id.toString())
                    cv.put(C_PARENT_ID, it.parentId)
                    database.update(T_ROUTES, cv, "_id=?", id)
                }
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Updates the route with the given ID with the supplied ContentValues.
     *
     * @param id The route ID.
     * @param values The [ContentValues] describing the new values.
     *
     * @return `true` if and only if altered values are stored, `false` otherwise.
     */
    fun updateRouteValues(id: Long, values: ContentValues): Boolean {
        // Listeners are notified only when at least one row changed. Each receives ItemType.ROUTE
        // and an array holding just this id.
        val updateCount = database.update(T_ROUTES, values, "_id=?", arrayOf(id.toString()))
        val result = updateCount > 0
        if (result) {
            notifyRoutesChanged(longArrayOf(id))
        }

        return result
    }

    /**
     * Updates the name and description of a [RouteInfo].
     *
     * @param routeInfo The [RouteInfo].
     *
     * @return `true`if and only if the values have been saves, `false` otherwise.
     */
    fun updateRouteNameAndDesc(routeInfo: RouteInfo): Boolean {
        val cv = ContentValues()
        cv.put(C_NAME, routeInfo.name)
        // A null description is written as NULL and clears the stored value.
        cv.put(C_DESC, routeInfo.description)

        return updateRouteValues(routeInfo.id, cv)
    }

    /** Updates the name and description of the route with the given id. */
    fun updateRoute(routeId: Long, name: String, description: String): Boolean {
        val cv = ContentValues()
        cv.put(C_NAME, name)
        cv.put(C_DESC, description)

        return updateRouteValues(routeId, cv)
    }

    /**
     * Creates a new entry of item type 1 in the local route database. The entry has no points.
     *
     * @param ctx The context used to resolve the description.
     * @param name The entry name.
     *
     * @return The new entry's ID.
     */
    fun createRoute(ctx: Context, name: String): Long {
        // The row gets item type 1, so getItems lists it and queryRoutes sorts it ahead of
        // ordinary routes. It has no points, and its description is the text of
        // ResourceIdBlockE.folder. Returns -1 if the insert fails.
        val values = ContentValues()
        values.put(C_NAME, name)
        values.put(C_DESC, ctx.getString(ResourceIdBlockE.folder))
        values.put(C_TIME, System.currentTimeMillis())
        values.put(C_ITEM_TYPE, 1)

        return database.insert(T_ROUTES, C_NAME, values)
    }

    /**
     * Inserts a route. You can choose if the track should be simplified.
     *
     * @param points List of points that set up the route.
     * @param name The route name.
     * @param simplify If `true` the track is DP simplified before storing it in the
     * local routes table and the original points are stored as contour.
     *
     * @return An array with the row id of the inserted route, or `null` on error.
     */
    private fun insertTrackRoute(points: ArrayList<TrackPoint>, name: String, simplify: Boolean): LongArray? {
        // With simplify, the full list is stored as contour and the reduced list as route points.
        // Distance is always measured on the full list.
        val contourPoints = if (simplify) points else null
        val dist = GeoUtils.geometry.pathLength(points)
        var insertPoints: ArrayList<TrackPoint> = if (simplify) {
            ArrayList()
        } else {
            points
        }

        if (simplify) {
            // The reducer uses the generic vector distance provider with TrackPoint(0.0, 0.0) and
            // is given 25f along with the points.
            val simplifier = PointReducer(PointReducer.DistanceProvider.GenericVectorProvider(), TrackPoint(0.0, 0.0))
            insertPoints = simplifier.simplify(25f, points)
        }
        return try {
            database.beginTransaction()
            val values = ContentValues()
            // For example, "Hike" becomes "Hike (DP)" when simplified.
            values.put(C_NAME, if (simplify) "$name (DP)" else name)
            values.put(C_POINT_COUNT, insertPoints.size)
            values.put(C_DISTANCE, dist)
            values.put(C_TIME, System.currentTimeMillis())
            // Imported is 1 here and 0 in insertRoute. queryRoutes reads it back as autoReroute.
            values.put(C_IS_IMPORTED, 1)

            val rowID = database.insert(T_ROUTES, C_NAME, values)
            val routePointValues = ContentValues()
            routePointValues.put(C_ROUTE_ID, rowID)
            // Only latitude and longitude are stored, so the track points' altitudes and any
            // labels are not kept.
            for (gp in insertPoints) {
                routePointValues.put(C_LAT, gp.latitude)
                routePointValues.put(C_LON, gp.longitude)
                database.insert(T_ROUTEPOINTS, C_ROUTE_ID, routePointValues)
            }

            // Contour rows from an import also omit altitude.
            if (contourPoints != null && contourPoints.size > 0) {
                val contourPointValues = ContentValues()
                contourPointValues.put(C_ROUTE_ID, rowID)
                for (cp in contourPoints) {
                    contourPointValues.put(C_LAT, cp.latitude)
                    contourPointValues.put(C_LON, cp.longitude)
                    database.insert(T_ROUTECONTOUR, C_ROUTE_ID, contourPointValues)
                }
            }
            database.setTransactionSuccessful()
            longArrayOf(rowID)
        } catch (e: Exception) {
            ErrorLog.logException(e)
            null
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Requires the lat, lon and alt columns. A cursor without the label column makes
     * getColumnIndexOrThrow throw, which is logged, and the point is returned untagged. Empty
     * labels add no tag.
     */
    private fun readRoutePoint(c: Cursor): GeoPoint {
        val lat = c.getDouble(c.getColumnIndexOrThrow(C_LAT))
        val lon = c.getDouble(c.getColumnIndexOrThrow(C_LON))
        val ele = c.getFloat(c.getColumnIndexOrThrow(C_ALT))
        val gp = GeoPoint(lat, lon, ele)
        try {
            val lbl = c.getString(c.getColumnIndexOrThrow(C_LABEL))
            if (lbl?.isNotEmpty() == true) {
                gp.putTag("label", lbl)
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }

        return gp
    }

    /**
     * Deletes the route row and every points, contour and instruction row with its id inside one
     * transaction. On error it logs and rolls back without rethrowing. Rows whose parentId equals
     * this id are not changed.
     */
    private fun deleteRoute(routeId: Long) {
        try {
            database.beginTransaction()
            val where = "_id=?"
            val whereArgs = arrayOf(routeId.toString())
            database.delete(T_ROUTES, where, whereArgs)
            database.delete(
                T_ROUTEPOINTS, "$C_ROUTE_ID=?", whereArgs
            )
            database.delete(
                T_ROUTECONTOUR, "$C_ROUTE_ID=?", whereArgs
            )
            database.delete(
                T_INSTRUCTIONS, "$C_ROUTE_ID=?", whereArgs
            )
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            ErrorLog.logException(e)
        } finally {
            database.endTransaction()
        }
    }

    private fun notifyRoutesChanged(routeIds: LongArray) {
        // Copies the list under the lock, then calls listeners outside it, on the calling thread.
        val snapshot = synchronized(listeners) { ArrayList(listeners) }
        if (snapshot.isNotEmpty()) {
            for (l in snapshot) {
                l.onItemsChanged(RouteChangeListener.ItemType.ROUTE, routeIds)
            }
        }
    }

    /**
     * Returns null, not an empty list, when nothing matches. Rows carry no label.
     */
    private fun queryContour(selection: String?, selectionArgs: Array<String>?, orderBy: String?): ArrayList<GeoPoint>? {
        database.query(
            T_ROUTECONTOUR, ROUTE_CONTOUR_COLS, selection, selectionArgs,
            null, null, orderBy
        ).use { c ->
            val temp = ArrayList<GeoPoint>()
            while (c.moveToNext()) {
                val lat = c.getDouble(c.getColumnIndexOrThrow(C_LAT))
                val lon = c.getDouble(c.getColumnIndexOrThrow(C_LON))
                val ele = c.getFloat(c.getColumnIndexOrThrow(C_ALT))
                val gp = GeoPoint(lat, lon, ele)
                temp.add(gp)
            }
            return if (temp.isEmpty()) {
                null
            } else {
                temp
            }
        }
    }

    private fun buildFileName(format: ExportFormat, routes: List<RouteInfo>): String {
        // The label is built from the routes and all strings plus the exported routes, with the
        // format's extension added.
        val routesStr = appContext.getString(CommonStrings.routes)
        val allStr = appContext.getString(ResourceIdBlockE.all)
        return FileExportUtils.buildLabelWithExtension(format, routesStr, allStr, routes)
    }

    fun queryRoutes(
        selection: String?, selectionArgs: Array<String>?, orderBy: String? = null, limit: String? = null
    ): ArrayList<RouteInfo> {
        val result = ArrayList<RouteInfo>()
        try {
            val pointProj = arrayOf(C_ROUTE_ID, C_LAT, C_LON)
            // Item type descending always sorts first, so item-type-1 rows come before routes. A
            // given orderBy becomes the second key, for example "itemType DESC, name ASC".
            val sortBy = StringBuilder("$C_ITEM_TYPE DESC").apply {
                orderBy?.let {
                    append(", ")
                    append(it)
                }
            }
            database.query(
                T_ROUTES, ALL_ROUTE_COLS, selection, selectionArgs,
                null, null, sortBy.toString(), limit
            ).use { c ->
                if (c.moveToFirst()) {
                    do {
                        val id = c.getLong(c.getColumnIndexOrThrow(C_ID))
                        // Column-to-field mapping: icon goes to priority, points to segmentCount,
                        // time to startTime, rtime to endTime, imported to autoReroute, and item
                        // type above 0 to selectable. cached is derived from status above 0.
                        val ri = RouteInfo(id, c.getString(c.getColumnIndexOrThrow(C_NAME)))
                        ri.profile = c.getString(c.getColumnIndexOrThrow(C_ACTIVITY))
                        ri.description = c.getString(c.getColumnIndexOrThrow(C_DESC))
                        ri.priority = c.getInt(c.getColumnIndexOrThrow(C_ICON))
                        ri.distance = c.getDouble(c.getColumnIndexOrThrow(C_DISTANCE))
                        ri.segmentCount = c.getInt(c.getColumnIndexOrThrow(C_POINT_COUNT))
                        ri.startTime = c.getLong(c.getColumnIndexOrThrow(C_TIME))
                        ri.endTime = c.getLong(c.getColumnIndexOrThrow(C_ROUTING_TIME))
                        ri.autoReroute = c.getInt(c.getColumnIndexOrThrow(C_IS_IMPORTED)) > 0
                        ri.parentId = c.getLong(c.getColumnIndexOrThrow(C_PARENT_ID))
                        ri.selectable = c.getInt(c.getColumnIndexOrThrow(C_ITEM_TYPE)) > 0
                        ri.status = c.getInt(c.getColumnIndexOrThrow(C_ELEVATION))
                        ri.version = c.getInt(c.getColumnIndexOrThrow(C_SOURCE))
                        ri.startName = c.getString(c.getColumnIndexOrThrow(C_PROVIDER))
                        ri.endName = c.getString(c.getColumnIndexOrThrow(C_ENGINE))
                        ri.type = SegmentType.fromValue(c.getString(c.getColumnIndexOrThrow(C_INSTRS)))
                        ri.cached = ri.status > 0
                        ri.hasContour = false
                        // Two extra queries run for every route row, one to set hasContour and one
                        // to flag whether instruction rows exist.
                        val contourCursor = database.query(T_ROUTECONTOUR, pointProj, "route_id=?", arrayOf(id.toString()), null, null, null, null)
                        if (contourCursor != null) {
                            if (contourCursor.moveToFirst() && contourCursor.count > 0) {
                                ri.hasContour = true
                            }
                            contourCursor.close()
                        }

                        var instrCursor: Cursor? = null
                        try {
                            instrCursor = database.query(T_INSTRUCTIONS, INSTRUCTIONS_COLS, "${C_ROUTE_ID}=?", arrayOf(id.toString()),
                                null, null, null, null)
                            if (instrCursor != null) {
                                if (instrCursor.moveToFirst() && instrCursor.count > 0) {
                                    // Set to true only when the route has instruction rows.
                                    // Otherwise the value from the RouteInfo constructor stays.
                                    ri.avoidHighways = true
                                }
                            }
                        } catch (e: Exception) {
                            ErrorLog.logException(e)
                        } finally {
                            instrCursor?.close()
                        }

                        result.add(ri)

                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) {
            // Any failure logs and returns the routes collected up to that point, possibly none.
            ErrorLog.logException(e)
        }
        return result
    }

    private fun queryInstructions(selection: String?, selectionArgs: Array<String>?, orderBy: String? = null): ArrayList<RouteInstruction>? {
        database.query(T_INSTRUCTIONS, INSTRUCTIONS_COLS, selection, selectionArgs,
            null, null, orderBy).use {
            if (it.moveToFirst()) {
                val result = ArrayList<RouteInstruction>()
                do {
                    val instruction = RouteInstruction()
                    // The time field receives the instruction's row _id.
                    instruction.time = it.getLong(it.getColumnIndexOrThrow(C_ID))
                    instruction.text = it.getString(it.getColumnIndexOrThrow(C_INSTR_TXT))
                    instruction.distance = it.getDouble(it.getColumnIndexOrThrow(C_DISTANCE))
                    instruction.duration = it.getLong(it.getColumnIndexOrThrow(C_ROUTING_TIME))
                    // The stored ordinal indexes TurnSign.entries. A value outside the enum's
                    // range throws IndexOutOfBoundsException, and this method does not catch it.
                    instruction.sign = TurnSign.entries.toTypedArray()[it.getInt(it.getColumnIndexOrThrow(C_SIGN))]
                    val interval = IntervalCodec.decode(it.getString(it.getColumnIndexOrThrow(C_INTERVAL)))
                    // If decoding yields null, startIndex and endIndex keep their constructed
                    // values.
                    if (interval != null) {
                        instruction.startIndex = interval[0]
                        instruction.endIndex = interval[1]
                    }
                    if (instruction.sign.code == TurnSign.UseRoundabout.code || instruction.sign.code == TurnSign.UseRoundaboutLeft.code) {
                        instruction.exitNumber = it.getInt(it.getColumnIndexOrThrow(C_EXIT_NO))
                        instruction.turnAngleDeg = it.getDouble(it.getColumnIndexOrThrow(C_TURN_ANGLE))
                    }
                    result.add(instruction)
                } while (it.moveToNext())

                return result
            }
        }

        // Returns null when the route has no instructions.
        return null
    }

    private fun queryRoutePoints(selection: String, selectionArgs: Array<String>?, orderBy: String? = null): ArrayList<GeoPoint> {
        database.query(T_ROUTEPOINTS, ALL_ROUTEPOINT_COLS, selection, selectionArgs,
            null, null, orderBy).use { c ->
            val result = ArrayList<GeoPoint>()
            // Returns an empty list, never null, when there are no rows.
            while (c.moveToNext()) {
                val gp = readRoutePoint(c)
                result.add(gp)
            }
            return result
        }
    }

    /**
     * DatabaseHolder receives the constructor reference. The column constants are public, so
     * callers building ContentValues for updateRouteValues use the same names.
     */
    companion object : DatabaseHolder<RouteDatabase, Context>(::RouteDatabase) {

        // table names
        const val T_ROUTES = "routes"
        const val T_ROUTEPOINTS = "routepoints"
        const val T_ROUTECONTOUR = "routecontour"
        const val T_INSTRUCTIONS = "instructions"

        // columns shared by the tables
        const val C_ID = "_id"
        const val C_ROUTE_ID = "route_id"

        // columns used in the routes table
        const val C_NAME = "name"
        const val C_ACTIVITY = "activity"
        const val C_DESC = "desc"
        const val C_ICON = "icon"
        const val C_DISTANCE = "distance"
        const val C_ELEVATION = "elev"
        const val C_BBOX = "bbox"
        const val C_POINT_COUNT = "points"
        const val C_TIME = "time"
        const val C_ROUTING_TIME = "rtime"
        const val C_SOURCE = "src"
        const val C_PROVIDER = "provider"
        const val C_INSTRS = "instrRef"
        /**
         * The Kotlin name differs from the SQL name: SQL sees the column "profile".
         */
        const val C_ENGINE = "profile"
        const val C_IS_IMPORTED = "imported"
        const val C_VEHICLE_TYPE = "vehicle"
        const val C_ASCENT = "ascend"
        const val C_DESCENT = "descend"
        const val C_ITEM_TYPE = "itemType"
        const val C_PARENT_ID = "parentId"
        /**
         * The SQL column for this constant is named "type".
         */
        const val C_RATING = "type"
        const val C_GLOBAL_ID = "global_id"

        // columns used in the route points tables
        const val C_LAT = "lat"
        const val C_LON = "lon"
        const val C_ALT = "alt"
        const val C_LABEL = "label"

        // columns used in the instructions table
        const val C_INSTR_TXT = "txt"
        const val C_INTERVAL = "interval"
        const val C_EXIT_NO = "exit_no"
        const val C_TURN_ANGLE = "turn_angle"
        const val C_SIGN = "sign"

        // constants used to query content from all tables
        private val ALL_ROUTE_COLS = arrayOf(
            C_ID, C_NAME, C_ACTIVITY, C_DESC, C_ICON, C_DISTANCE, C_POINT_COUNT,
            C_TIME, C_ROUTING_TIME, C_ELEVATION, C_SOURCE, C_PROVIDER, C_ENGINE,
            C_INSTRS, C_IS_IMPORTED, C_ITEM_TYPE, C_PARENT_ID, C_GLOBAL_ID
        )
        private val ALL_ROUTEPOINT_COLS = arrayOf(C_ROUTE_ID, C_LAT, C_LON, C_ALT, C_LABEL)
        private val ROUTE_CONTOUR_COLS = arrayOf(C_ROUTE_ID, C_LAT, C_LON, C_ALT)
        private val INSTRUCTIONS_COLS = arrayOf(C_ID, C_ROUTE_ID, C_INSTR_TXT, C_DISTANCE,
            C_ROUTING_TIME, C_INTERVAL, C_SIGN, C_EXIT_NO, C_TURN_ANGLE)

        // index names
        const val RP_ROUTE_IDS = "rp_route_ids"

    }
}
