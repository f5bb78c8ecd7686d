package app.bulkdownload

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

import androidx.preference.PreferenceManager

import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileExportUtils
import com.miberen.mapapp.FileExportUtils.ExportFormat
import com.miberen.mapapp.ImportHandler
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.RouteChangeListener.ItemType
import com.miberen.mapapp.ShapeStoreListener
import com.miberen.mapapp.DatabaseHolder
import com.miberen.mapapp.StringIds

import app.gpx.CsvExporter
import app.gpx.GpxHandlerFactory
import app.gpx.GpxTrackRecorder
import app.gpx.GpxWaypointWriter
import app.gpx.ImportCallback
import app.gpx.KmlWaypointImporter
import app.gpx.KmlWaypointWriter
import app.gpx.KmzExporter
import app.gpx.KmzFormat
import app.gpx.PlainWaypointImporter
import app.gpx.ZipWaypointExporter
import app.gpx.ZipWaypointImporter

import app.overlay.ListProvider

import app.res.ids.ResourceIdSetH

import app.util.CoordFormatManager
import app.util.CoordinateInput
import app.util.DateFormatter
import app.util.ErrorLog
import app.util.FileLoader
import app.util.FileUtils
import app.util.UnitFormatter

import collection.SortedShapeSet

import AppRes.CommonStrings

import geo.FolderItem
import geo.Waypoint

import java.io.File
import java.io.IOException
import java.text.DecimalFormat

import org.json.JSONException
import org.xml.sax.SAXException

/**
 * Manages the waypoints database.
 *
 */
class WaypointStore private constructor(context: Context) : DatabaseProvider, ListProvider, ShapeStoreListener {

    private val appContext = context.applicationContext
    private val db: SQLiteDatabase = WaypointDbHelper(context).writableDatabase

    val database: SQLiteDatabase
        @JvmName("database") get() = db

    override fun getDatabase(): SQLiteDatabase = db

    private val backupMgr = BackupManager(context)

    private val listeners = ArrayList<RouteChangeListener>()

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
     * The db helper for the waypoints database.
     */
    class WaypointDbHelper(context: Context) :
        SQLiteOpenHelper(context, "waypoints.db", null, 14) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS waypoints (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "name TEXT NOT NULL," +
                        "desc TEXT," +
                        "icon INTEGER," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "zoom INTEGER," +
                        "hasAlt INTEGER DEFAULT 0," +
                        "alt DOUBLE," +
                        "acc FLOAT," +
                        "timestamp INTEGER," +
                        "tags INTEGER DEFAULT 0," +
                        "isPinned INTEGER DEFAULT 0," +
                        "autostop INTEGER DEFAULT 0," +
                        "source INTEGER DEFAULT 0," +
                        "itemType INTEGER DEFAULT 0," +
                        "parentId INTEGER DEFAULT -1," +
                        "global_id INTEGER DEFAULT -1" +
                        ");"
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS wp_photos (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "fk_wp_id INTEGER NOT NULL," +
                        "localFilePath TEXT," +
                        "FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) " +
                        ");"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 4 && newVersion >= 4) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN itemType INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN parentId INTEGER DEFAULT -1;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN hasAlt INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    db.execSQL("DROP TABLE IF EXISTS wp_photos")
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS wp_photos (" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                                "fk_wp_id INTEGER NOT NULL," +
                                "localFilePath TEXT," +
                                "FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) " +
                                ");"
                    )
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 11 && newVersion >= 11) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN tags INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN isPinned INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 14 && newVersion >= 14) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN autostop INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object {
        }
    }

    class PhotoEntry(val photoId: Long, val wayPointId: Long, val fPath: String)

    fun savePhoto(wpId: Long, localFile: File) {
        try {
            val values = ContentValues()
            values.put("fk_wp_id", wpId)
            values.put("localFilePath", localFile.absolutePath)

            val existingPhotos = getPhotos(wpId)
            if (existingPhotos.isEmpty()) {
                database.insert("wp_photos", "_id", values)
            } else {
                existingPhotos.forEach {
                    val existingFile = File(it.fPath)
                    if (existingFile.exists()) {
                        existingFile.delete()
                    }
                }
                database.update("wp_photos", values, "fk_wp_id=?", arrayOf(wpId.toString()))
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
    }

    /**
     * Query all photos for the given waypoint id.
     *
     * @param wpId The waypoint id.
     * @return The photo entries of the waypoint.
     */
    fun getPhotos(wpId: Long): List<PhotoEntry> {
        return queryPhotoRows("fk_wp_id=?", arrayOf(wpId.toString()))
    }

    fun queryPhotoRows(selection: String? = null, selectionArgs: Array<String>? = null): List<PhotoEntry> {
        val result = mutableListOf<PhotoEntry>()

        database.query(
            "wp_photos",
            arrayOf("_id", "fk_wp_id", "localFilePath"),
            selection,
            selectionArgs,
            null,
            null,
            null
        ).use { c ->
            val idColIdx = c.getColumnIndexOrThrow("_id")
            val fkColIdx = c.getColumnIndexOrThrow("fk_wp_id")
            val pathColIdx = c.getColumnIndexOrThrow("localFilePath")

            while (c.moveToNext()) {
                val id = c.getLong(idColIdx)
                val path = c.getString(pathColIdx)
                val fk = c.getLong(fkColIdx)

                result.add(PhotoEntry(id, fk, path))
            }
        }

        return result
    }

    private fun findChildren(wpId: Long): ArrayList<Waypoint> {
        return queryWaypointRows("parentId=?", arrayOf(wpId.toString()))
    }

    /**
     * Insert a [Waypoint] into the database.
     *
     * @param wayPoint The [Waypoint].
     * @param source   Value stored in the "source" column (1 if true, 0 otherwise).
     * @return The _id of the inserted row.
     */
    fun insertWaypoint(wayPoint: Waypoint, source: Boolean = false): Long {
        val values = ContentValues()
        values.put("name", wayPoint.title)
        values.put("desc", wayPoint.description)
        val loc = wayPoint.location
        values.put("lat", loc.latitude)
        values.put("lon", loc.longitude)
        if (wayPoint.hasAltitude) {
            values.put("hasAlt", 1)
            values.put("alt", wayPoint.altitude)
        } else {
            values.put("hasAlt", 0)
        }
        values.put("timestamp", System.currentTimeMillis())
        values.put("zoom", wayPoint.order)
        values.put("icon", wayPoint.rank)
        values.put("source", if (source) 1 else 0)
        values.put("itemType", if (wayPoint.selectable) 1 else 0)
        values.put("parentId", wayPoint.parentId)

        val newRowId = database.insert("waypoints", "name", values)
        wayPoint.id = newRowId

        // saving a photo
        if (!wayPoint.selectable && wayPoint.hasProperty("img_path")) {
            val ctx = appContext.applicationContext
            val cacheDir = ctx.cacheDir
            val imgPath = wayPoint.getProperty("img_path") as String
            val importFile = File(cacheDir, imgPath)
            if (isInsideDir(cacheDir, importFile) && importFile.exists()) {
                val fileName = wayPoint.id.toString() + "_" + importFile.name
                val todo = File(FileLoader.getPhotosDir(ctx), fileName)
                FileUtils.copyFile(importFile, todo)
                savePhoto(wayPoint.id, todo)
            }
        }

        backupMgr.dataChanged()
        return newRowId
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            val basePath = dir.canonicalPath
            val filePath = file.canonicalPath
            filePath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * If a name for a group is provided (groupName != null), a new folder waypoint with that name is
     * created and all waypoints in the list will get saved as its children.
     *
     * @param groupName      An optional name for a group.
     * @param wpList The list of waypoints.
     * @return The _id's of the saved rows.
     */
    private fun saveAll(groupName: String?, wpList: ArrayList<Waypoint>): LongArray {
        val db = database
        db.beginTransaction()

        // new folder element
        val parentId = if (groupName != null) insertWaypoint(createWaypoint(appContext, groupName)) else -1L

        val result = ArrayList<Long>()

        try {
            wpList.forEach { wp ->
                if (parentId != -1L) {
                    wp.parentId = parentId
                }
                result.add(insertWaypoint(wp))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        return result.toLongArray()
    }

    /**
     * Saves the given waypoints. A single waypoint gets renamed to the (trimmed) group name if one is given;
     * more than one waypoint are grouped in a new folder named after the group name, or the current date and
     * time if no group name is given.
     *
     * @param groupName      An optional name for a group.
     * @param wpList The list of [Waypoint] elements to save.
     * @return The _id's of the saved rows, or null if the list is null or empty.
     */
    private fun saveGroup(groupName: String?, wpList: ArrayList<Waypoint>?): LongArray? {
        if (wpList.isNullOrEmpty()) {
            return null
        }

        val newGName = if (groupName.isNullOrBlank()) null
        else groupName.trim()

        val surrogateName = if (wpList.size == 1) {
            if (newGName != null) {
                val wp = wpList[0]
                wp.name = newGName
            }
            null
        } else if (wpList.size > 1) {
            newGName ?: DateFormatter.formatMillis(System.currentTimeMillis())
        } else {
            null
        }

        return saveAll(surrogateName, wpList)
    }

    /**
     * Import waypoints from the given Uri.
     *
     * @param ctx      The application context.
     * @param type     The type of waypoints to import. If set to null, the type will be derived from the Uri.
     * @param uri      The Uri to import from.
     * @param groupNameRaw An optional name for a group.
     * @return The _id's of the saved rows.
     */
    @Throws(IOException::class, JSONException::class)
    fun importWaypoints(
        ctx: Context,
        type: ExportFormat?,
        uri: Uri,
        groupNameRaw: String?,
        importCB: ImportCallback?,
        peDownloadZipHandler: ImportHandler?
    ): LongArray? {
        val t = type ?: FileExportUtils.resolveFormat(ctx, uri)

        val importer = when (t) {
            ExportFormat.GPX -> GpxHandlerFactory(true)
            ExportFormat.KML -> KmlWaypointImporter()
            ExportFormat.KMZ -> KmzFormat(true)
            ExportFormat.CSV -> PlainWaypointImporter()
            ExportFormat.MIBEREN_WAYPOINT -> ZipWaypointImporter()
            else -> null
        }

        if (importer != null) {
            try {
                val recorder = GpxTrackRecorder()
                importer.importInto(ctx, recorder, uri, importCB)
                return saveGroup(groupNameRaw, recorder.waypoints)

            } catch (e: SAXException) {
                throw IOException(e.localizedMessage)
            }
        }

        return null
    }

    /**
     * Update a Waypoint in the database.
     *
     * @param wayPoint The [Waypoint] to update.
     */
    fun updateAndNotify(wayPoint: Waypoint) {
        updateRow(wayPoint)
        notifyAdded(longArrayOf(wayPoint.id))
    }

    /**
     * Update all [Waypoint]'s that have been passed.
     *
     * @param wayPoints The List of [Waypoint]'s to update.
     */
    fun updateAll(wayPoints: List<Waypoint>) {
        val db = database
        db.beginTransaction()

        try {
            try {
                wayPoints.forEach { wp ->
                    updateRow(wp)
                }

                if (listeners.isNotEmpty()) {
                    val ids = LongArray(wayPoints.size) {
                        wayPoints[it].id
                    }

                    notifyAdded(ids)
                }
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Update a [Waypoint] using the given [ContentValues].
     *
     * @param id     The element ID.
     * @param values a [ContentValues] object with mapped column values.
     * @return true on success, false otherwise.
     */
    fun updateValues(id: Long, values: ContentValues): Boolean {
        val retCount = database.update("waypoints", values, "_id=?", arrayOf(id.toString()))
        val retval = retCount > 0

        if (retval) {
            notifyAdded(longArrayOf(id))
        }

        return retval
    }

    /** Inserts [wayPoint] and tells the listeners; returns its new id. */
    fun saveWaypoint(wayPoint: Waypoint): Long {
        val id = insertWaypoint(wayPoint)
        if (id != -1L) notifyAdded(longArrayOf(id))
        return id
    }

    fun setAutostop(wp: Waypoint) {
        val values = ContentValues()
        values.put("autostop", wp.visible)
        database.update("waypoints", values, "_id=?", arrayOf(wp.id.toString()))
    }

    /**
     * Mark this element as 'pinned'
     *
     * @param wp The [Waypoint].
     */
    fun setPinned(wp: Waypoint) {
        val values = ContentValues()
        values.put("isPinned", wp.hasChildren)
        database.update("waypoints", values, "_id=?", arrayOf(wp.id.toString()))
    }

    /**
     * Updates the given [Waypoint] in the database.
     *
     * @param wp The [Waypoint].
     */
    private fun updateRow(wp: Waypoint) {
        val values = ContentValues()
        values.put("name", wp.title)
        values.put("desc", wp.description)
        val ll = wp.location
        values.put("lat", ll.latitude)
        values.put("lon", ll.longitude)
        values.put("timestamp", ll.time)
        values.put("icon", wp.rank)
        values.put("parentId", wp.parentId)
        database.update("waypoints", values, "_id=?", arrayOf(wp.id.toString()))
    }

    private fun notifyAdded(ids: LongArray) {
        for (l in synchronized(listeners) { listeners.toList() }) {
            l.onItemsAdded(ItemType.WAYPOINT, ids)
        }
    }

    private fun notifyDeleted(ids: LongArray) {
        for (l in synchronized(listeners) { listeners.toList() }) {
            l.onItemsDeleted(ItemType.WAYPOINT, ids)
        }
    }

    fun getAutostopWaypoints(): List<Waypoint> {
        return queryWaypointRows("autostop ==?", arrayOf("1"))
    }

    fun nextFreeName(fallbackName: String): String {
        val arr = ArrayList<String>()

        database.query("waypoints", arrayOf("_id", "name"), null, null, null, null, null)
            .use { c ->
                val nameCI = c.getColumnIndexOrThrow("name")
                while (c.moveToNext()) {
                    val name = c.getString(nameCI).trim().lowercase()
                    arr.add(name)
                }
            }

        val df = DecimalFormat("#000")
        for (i in 1..998) {
            val fmt = df.format(i.toLong())
            if (!arr.contains(fmt)) {
                return fmt
            }
        }

        return fallbackName
    }

    /**
     * Get all [Waypoint]'s that are marked as 'pinned'.
     *
     * @return The pinned [Waypoint]s.
     */
    fun getPinnedWaypoints(): List<Waypoint> {
        return queryWaypointRows("isPinned ==?", arrayOf("1"))
    }

    fun countAutostop(): Long {
        var count = -1L

        try {
            count = database.compileStatement("SELECT COUNT(_id) FROM waypoints WHERE autostop=1")
                .use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }

        return count
    }

    /**
     * Get a Waypoint from the database by its id.
     *
     * @param id The id.
     * @return The [Waypoint] or NULL of none with that id exists.
     */
    fun getWaypoint(id: Long): Waypoint? {
        return queryWaypointRows(
            "_id=?", arrayOf(id.toString())
        ).firstOrNull()
    }

    fun countAll(): Long {
        var count = -1L

        try {
            count = database.compileStatement("SELECT COUNT(_id) FROM waypoints")
                .use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }

        return count
    }

    fun queryWaypointRows(selection: String, selectionArgs: Array<String>, orderBy: String? = null, limit: String? = null): ArrayList<Waypoint> {
        val retval = ArrayList<Waypoint>()
        database.query("waypoints", WaypointStore.COLUMNS, selection, selectionArgs, null, null, orderBy, limit)
            .use { cursor ->
                if (cursor.moveToFirst()) {
                    val idIdx = cursor.getColumnIndexOrThrow("_id")
                    val nameIdx = cursor.getColumnIndexOrThrow("name")
                    val descIdx = cursor.getColumnIndexOrThrow("desc")
                    val latIdx = cursor.getColumnIndexOrThrow("lat")
                    val lonIdx = cursor.getColumnIndexOrThrow("lon")
                    val timestampIdx = cursor.getColumnIndexOrThrow("timestamp")
                    val iconIdx = cursor.getColumnIndexOrThrow("icon")
                    val zoomIdx = cursor.getColumnIndexOrThrow("zoom")
                    val itemTypeIdx = cursor.getColumnIndexOrThrow("itemType")
                    val parentIdIdx = cursor.getColumnIndexOrThrow("parentId")
                    val isPinnedIdx = cursor.getColumnIndexOrThrow("isPinned")
                    val autostopIdx = cursor.getColumnIndexOrThrow("autostop")

                    do {
                        val id = cursor.getLong(idIdx)

                        val wp = Waypoint(
                            id,
                            cursor.getString(nameIdx),
                            cursor.getDouble(latIdx),
                            cursor.getDouble(lonIdx),
                            cursor.getLong(timestampIdx),
                            cursor.getInt(zoomIdx)
                        )
                        wp.description = cursor.getString(descIdx)
                        wp.rank = cursor.getInt(iconIdx)
                        val iType = cursor.getInt(itemTypeIdx)
                        wp.selectable = iType == 1
                        wp.parentId = cursor.getLong(parentIdIdx)

                        wp.hasChildren = cursor.getInt(isPinnedIdx) > 0
                        wp.visible = cursor.getInt(autostopIdx) > 0

                        val hasAltIdx = cursor.getColumnIndexOrThrow("hasAlt")
                        if (cursor.getInt(hasAltIdx) > 0) {
                            val altIdx = cursor.getColumnIndexOrThrow("alt")
                            val altitude = cursor.getFloat(altIdx)
                            wp.setAltitude(altitude)
                        }

                        retval.add(wp)
                    } while (cursor.moveToNext())
                }
            }
        return retval
    }

    /**
     * Attaches the file of the first photo of each waypoint as the "wp_photo_file" property.
     *
     * @param waypoints The list of [Waypoint]s to check and to attach the photos to.
     * @return true if at least one waypoint has a photo.
     */
    private fun attachPhotos(waypoints: List<Waypoint>): Boolean {
        var someHavePhotos = false
        val waypointsIterator = waypoints.iterator()
        while (waypointsIterator.hasNext()) {
            val wp = waypointsIterator.next()
            val photos = getPhotos(wp.id)

            if (photos.isNotEmpty()) {
                someHavePhotos = true
                val photo = photos.iterator().next()
                wp.setProperty("wp_photo_file", File(photo.fPath))
            }
        }

        return someHavePhotos
    }

    fun deletePhotos(wpId: Long) {
        val wpPhotos = getPhotos(wpId)
        if (wpPhotos.isNotEmpty()) {
            wpPhotos.forEach { p ->
                val file = File(p.fPath)

                val thumbFile = FileLoader.getPrefixedFile(appContext, "thumb_wp_", file.name)
                if (thumbFile.exists()) {
                    thumbFile.delete()
                }

                file.delete()
            }
        }
        database.delete("wp_photos", "fk_wp_id=?", arrayOf(wpId.toString()))
    }

    /** The ids of the photos of the waypoint with the given id. */
    fun getPhotoIDs(wpId: Long): List<Long> = getPhotos(wpId).map { it.photoId }

    /**
     * Removes one photo row; with [deleteFile] its file and thumbnail are deleted as well.
     */
    fun removePhoto(photoId: Long, deleteFile: Boolean) {
        if (deleteFile) {
            queryPhotoRows("_id=?", arrayOf(photoId.toString())).forEach { p ->
                val file = File(p.fPath)
                val thumbFile = FileLoader.getPrefixedFile(appContext, "thumb_wp_", file.name)
                if (thumbFile.exists()) {
                    thumbFile.delete()
                }
                file.delete()
            }
        }
        database.delete("wp_photos", "_id=?", arrayOf(photoId.toString()))
    }

    /**
     * Drops the waypoint with the given id from the waypoints that the current route/navigation
     * shows (NavigationState's pinned and unpinned sets); route points hold no waypoint ids.
     */
    fun removeWPInRoute(wpId: Long) {
        com.miberen.mapapp.NavigationState.pinnedWaypoints.removeAll { it.id == wpId }
        com.miberen.mapapp.NavigationState.unpinnedWaypoints.removeAll { it.id == wpId }
    }

    /**
     * Delete the [Waypoint] with the given id from this database.
     *
     * @param wpId The _id of the [Waypoint].
     */
    fun deleteWaypoint(wpId: Long) {
        deleteByIds(longArrayOf(wpId))
    }

    fun deleteByIds(wpIds: LongArray) {
        val deleteList = loadWaypoints(wpIds)
        deleteWaypoints(deleteList)
    }

    private fun deleteWaypoints(elements: List<Waypoint>?) {
        if (elements.isNullOrEmpty()) {
            return
        }

        val wpList = ArrayList<Waypoint>()
        val deleteList = SortedShapeSet<Waypoint>(compareBy<Waypoint> { it.id })

        elements.forEach { wp ->
            if (wp.selectable) {
                wpList.add(wp)
            } else {
                deleteList.add(wp)
            }
        }

        // the children of deleted folders are deleted as well
        if (wpList.size > 0) {
            wpList.forEach { p ->
                val list = findChildren(p.id)
                if (list.isNotEmpty()) {
                    deleteList.addAll(list)
                }
            }
        }

        val deleteIDList = ArrayList<Long>()
        val db = database

        db.beginTransaction()

        try {
            // delete waypoints and their photos first ...
            deleteList.forEach { wp ->
                db.delete("waypoints", "_id=?", arrayOf(wp.id.toString()))
                deletePhotos(wp.id)

                deleteIDList.add(wp.id)
            }

            // ... then the folders
            wpList.forEach { wp ->
                db.delete("waypoints", "_id=?", arrayOf(wp.id.toString()))

                deleteIDList.add(wp.id)
            }

            // all good ? finally notify the listeners
            notifyDeleted(deleteIDList.toLongArray())

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun loadWaypoints(ids: LongArray?): ArrayList<Waypoint>? {
        if (ids == null) {
            return null
        }

        val db = database
        db.beginTransaction()

        val result = ArrayList<Waypoint>()

        try {
            ids.forEach { id ->
                val wp = getWaypoint(id)
                if (wp != null) {
                    result.add(wp)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        return result
    }

    override fun export(
        ctx: Context,
        format: ExportFormat,
        toDir: File,
        filename: String?,
        itemIDs: LongArray
    ): File? {
        val waypoints = loadWaypoints(itemIDs)
        return if (waypoints == null) null else exportTo(ctx, format, toDir, filename, waypoints)
    }

    /**
     * Export the given waypoints to a file of the given filetype.
     *
     * @param ctx      The application context.
     * @param type     The type to use for formatting/structuring the waypoints.
     * @param toDir    The directory to export to.
     * @param filename An optional filename. If omitted, the file name will be generated.
     * @param waypoints       The [Waypoint]s to export.
     */
    fun exportTo(
        ctx: Context,
        type: ExportFormat,
        toDir: File,
        filename: String?,
        waypoints: List<Waypoint>
    ): File {
        val fName =
            if (filename != null) FileExportUtils.withExtension(filename, type)
            else FileExportUtils.buildLabelWithExtension(
                type,
                ctx.getString(CommonStrings.exportLabel),
                ctx.getString(StringIds.itemsLabel),
                waypoints.toList()
            )
        val toFile = File(toDir, fName)
        val exporter = when (type) {
            ExportFormat.GPX -> GpxWaypointWriter(ctx.getString(ResourceIdSetH.GPX_CREATOR))
            ExportFormat.KML -> KmlWaypointWriter(ctx)
            ExportFormat.KMZ -> {
                val someWithPhotos = attachPhotos(waypoints)
                KmzExporter(ctx, someWithPhotos)
            }
            ExportFormat.CSV -> CsvExporter()
            ExportFormat.MIBEREN_WAYPOINT -> {
                attachPhotos(waypoints)
                ZipWaypointExporter()
            }
            else -> throw IllegalArgumentException("unsupported format")
        }
        exporter.export(ctx, toFile, waypoints, filename)

        return toFile
    }

    // holds the single instance of the store
    companion object : DatabaseHolder<WaypointStore, Context>(::WaypointStore) {

        /**
         * Creates a new Waypoint.
         *
         * @param ctx  The application context.
         * @param name The name of the waypoint.
         * @return a new Waypoint.
         */
        fun createWaypoint(ctx: Context, name: String): Waypoint {
            val wp = Waypoint(name, 0.0, 0.0, 0.0, System.currentTimeMillis())
            wp.description = ctx.getString(StringIds.defaultWaypointName)
            wp.selectable = true
            return wp
        }

        /**
         * Create a share description of all data for the given list of waypoints.
         *
         * @param activity  The activity to use for context as well as for building the coordinates string.
         * @param wps The list of waypoints.
         */
        fun shareText(activity: Activity, wps: List<Waypoint>): String {
            val coordMgr = CoordFormatManager(activity)
            val ctx = activity.applicationContext
            val coordFormatter = CoordFormatter.createFormatter(ctx)
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val includeCoordinatesText = prefs.getBoolean(
                "cb_share_wp_text_include_coordinates",
                true
            )
            val includeWpsInAllFormats = prefs.getString(
                "pref_list_share_wp_coordinate_formats",
                "all"
            ) == "all"
            val n = wps.size
            val numberLabels = n > 1
            val sb = StringBuilder()
            for (i in 0 until n) {
                val wp = wps[i]
                val loc = wp.location

                // numbering
                if (numberLabels) {
                    sb.append("${i + 1}. ")
                }

                // name etc.
                sb.append(describeWaypoint(ctx, wp) + "\n\n")

                // waypoint map url
                sb.append(FileExportUtils.buildMapsUrl(loc))
                sb.append("\n\n")

                // coordinates
                if (includeCoordinatesText) {
                    sb.append(ctx.getString(StringIds.coordinatesLabel))
                    sb.append(":\n\n")
                    val str = coordFormatter.formatLocation(ctx, loc)
                    sb.append(str)
                    sb.append("\n\n")

                    // including additional coordinate formats?
                    val defFormat = coordMgr.getDefaultFormat(ctx)
                    val formats = ArrayList<CoordinateInput>()
                    formats.addAll(coordMgr.coordTypes)
                    formats.addAll(coordMgr.formats)

                    if (includeWpsInAllFormats) {
                        formats.forEach {
                            if (it != defFormat) {
                                val pos = coordMgr.formatCoordinate(ctx, it, wp.latitude, wp.longitude)
                                sb.append(pos)
                                sb.append(" (" + it.displayName + ")\n\n")
                            }
                        }
                    }
                }
            }

            sb.append("\n---\n")
            sb.append(ctx.getString(ResourceIdSetH.GPX_CREATOR))
            sb.append("\n")
            sb.append(AppUtils.getAppStoreUrl(ctx, true))
            return sb.toString()
        }

        /**
         * Describe the Waypoint as textual string.
         *
         * It includes name, description and the altitude if applicable.
         *
         * @param wp The waypoint to use for building the string.
         * @return a String describing the given waypoint.
         */
        private fun describeWaypoint(ctx: Context, wp: Waypoint): String {
            val sb = StringBuilder()

            sb.append(wp.title)
            wp.description?.let {
                if (!it.isBlank()) {
                    sb.append(" ($it)")
                }
            }
            sb.append("\n")

            if (wp.hasAltitude) {
                sb.append(ctx.getString(CommonStrings.coordinates))
                sb.append(": ")
                val elevation = UnitFormatter.formatElevation(wp.altitude.toDouble(), null)
                sb.append(elevation.format(ctx))
            }

            return sb.toString()
        }

        fun getDefaultFormats(): List<ExportFormat> {
            return ALL_FORMATS
        }

        private val ALL_FORMATS = listOf(
            ExportFormat.GPX,
            ExportFormat.KML,
            ExportFormat.KMZ,
            ExportFormat.CSV
        )

        private val COLUMNS = arrayOf(
            "_id", "name", "desc", "lat", "lon", "timestamp",
            "zoom", "icon", "hasAlt", "alt", "itemType", "isPinned", "autostop", "parentId", "global_id"
        )
    }

    override fun getItems(): List<FolderItem> {
        val items = ArrayList<FolderItem>()
        val projection = arrayOf("_id", "name", "desc", "timestamp", "icon", "itemType", "global_id")

        database.query(
            "waypoints", projection, "itemType=?", arrayOf("1"), null, null, "name ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))

                items.add(FolderItem(id, name, true))
            }
        }

        return items
    }
}
