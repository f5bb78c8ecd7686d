/*
 * Stores measurement overlays in a SQLite table named measurements, converting between Overlay
 * objects and rows. Writes go through buildContentValues, which wraps the overlay's polygon in a
 * PolygonObject to derive the stored center and GeoJSON points. Reads go through
 * queryMeasurements, which parses that GeoJSON back into points. The database is opened writable
 * when the store is constructed and kept for the store's lifetime. The companion creates instances
 * through MeasurementStoreFactory, and export writes one measurement to a KML file.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.gpx.KmlExporter
import app.render.PolygonObject
import app.track.GeoJsonReader
import app.util.ErrorLog
import com.miberen.mapapp.DatabaseHolder
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileExportUtils
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ShapeStoreListener
import geo.Overlay
import java.io.File

/**
 * Store measurements.
 */
class MeasurementStore internal constructor(context: Context) : DatabaseProvider, ShapeStoreListener {

    /**
     * The database is at schema version 1, and the table is created when the file is first opened.
     */
    class MeasurementDbHelper(ctx: Context) :
        SQLiteOpenHelper(ctx, "measurements.db", null, 1) {

        companion object {
            /**
             * centerLat, centerLon and points_json are NOT NULL, so every insert must supply them,
             * which buildContentValues does. AUTOINCREMENT keeps ids growing without reuse, so
             * ordering by _id gives insertion order.
             */
            private const val SQL_MEASUREMENTS = ("CREATE TABLE IF NOT EXISTS "
                    + "measurements"
                    + " ("
                    + "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + "name"
                    + " TEXT, "
                    + "desc"
                    + " TEXT,"
                    + "time"
                    + " INTEGER,"
                    + "type"
                    + " INTEGER,"
                    + "centerLat"
                    + " DOUBLE NOT NULL, "
                    + "centerLon"
                    + " DOUBLE NOT NULL,"
                    + "zoom"
                    + " INTEGER,"
                    + "points_json"
                    + " TEXT NOT NULL"
                    + ")")
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SQL_MEASUREMENTS)
        }

        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            //nothing to do here
        }
    }

    /**
     * Keeping the application context stops the store from holding on to an Activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * writableDatabase opens the file here in the constructor, so creating the store may run
     * onCreate and does disk I/O on the calling thread.
     */
    val database: SQLiteDatabase = MeasurementDbHelper(appContext).writableDatabase
        /**
         * JvmName stops the generated Java getter from clashing with the getDatabase override
         * below.
         */
        @JvmName("database") get

    override fun getDatabase(): SQLiteDatabase = database

    /**
     * count is stored as type and style as zoom. time is set to the current moment on every call,
     * so updateMeasurement also resets it. The center comes from the shape's bounds, not from the
     * overlay.
     */
    private fun buildContentValues(measurement: Overlay): ContentValues {
        // The shape exists only to compute bounds and GeoJSON, so it gets id -1.
        val shape = PolygonObject(appContext, -1L).apply {
            addPoints(measurement.polygon)
        }

        val values = ContentValues()
        values.put("name", measurement.name)
        values.put("desc", measurement.description)
        values.put("type", measurement.count)
        values.put("time", System.currentTimeMillis())

        values.put("centerLat", shape.bounds.latitude)
        values.put("centerLon", shape.bounds.longitude)

        values.put("zoom", measurement.style)
        values.put("points_json", shape.toGeoJson().toString())

        return values
    }

    /**
     * Delete measurements.
     *
     * @return The number of items deleted.
     */
    fun deleteMeasurements(ids: Array<Long>): Int {
        var rows = 0
        try {
            // All deletes share one transaction. If any delete throws, endTransaction in finally
            // rolls all of them back and the exception propagates.
            database.beginTransaction()
            for (measurementId in ids) {
                val whereArgs = arrayOf("")
                whereArgs[0] = measurementId.toString()
                // _id is the primary key, so each delete removes at most one row, and unknown or
                // repeated ids add 0. For example, ids [4, 4, 9] with both rows present return 2,
                // and an empty array returns 0.
                rows += (database.delete("measurements", "_id" + "=?", whereArgs))
            }
            // Without this mark, endTransaction would roll back every delete.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return rows
    }

    /**
     * Get the measurement for the given ID.
     *
     * @return The measurement or null.
     */
    fun getMeasurement(measurementId: Long): Overlay? {
        val list = queryMeasurements(
            "_id" + " = ?",
            arrayOf(measurementId.toString())
        )
        // _id is unique, so the list holds at most one element.
        return list.firstOrNull()
    }

    /**
     * Export the first measurement of the given IDs as KML.
     *
     * @param toDir   A directory to export the file to.
     * @return The exported file or null.
     */
    override fun export(
        ctx: Context,
        format: FileExportUtils.ExportFormat,
        toDir: File,
        exportName: String?,
        itemIDs: LongArray
    ): File? {
        // first() throws NoSuchElementException on an empty array. Only the first id is exported,
        // and an unknown id returns null without writing any file.
        val measurement = getMeasurement(itemIDs.first())
        return measurement?.let {
            KmlExporter().export(
                ctx,
                File(
                    toDir,
                    (exportName
                        ?: (ctx.getString(ResourceIdBlockE.measurementName) + "_" + it.id)) + ".kml"
                ), it
            )
        }
    }

    fun queryMeasurements(selection: String? = null, selectionArgs: Array<String?>? = null): ArrayList<Overlay> {
        val ret = ArrayList<Overlay>()

        val reader = GeoJsonReader(appContext)

        var projection = arrayOf(
            "_id",
            "name",
            "desc",
            "time",
            "type",
            "centerLat",
            "centerLon",
            "zoom",
            "points_json"
        )

        // Sorting by _id returns rows in insertion order, and use closes the cursor even if
        // parsing throws.
        database.query(
            "measurements",
            projection,
            selection,
            selectionArgs,
            null,
            null,
            "_id"
        ).use { c ->
            while (c.moveToNext()) {
                val polyString = c.getString(c.getColumnIndexOrThrow("points_json"))
                // Each row's GeoJSON must yield at least one polygon, and the first must be a
                // PolygonObject. Otherwise first() or the cast throws and the whole query fails.
                val pgo = reader.parse(appContext, polyString)
                val triplePoly = (pgo.polygons.first() as PolygonObject).getPoints()

                val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                val name = c.getString(c.getColumnIndexOrThrow("name"))
                val desc = c.getString(c.getColumnIndexOrThrow("desc"))
                val time = c.getLong(c.getColumnIndexOrThrow("time"))
                val meastype = c.getInt(c.getColumnIndexOrThrow("type"))
                val centerLat = c.getDouble(c.getColumnIndexOrThrow("centerLat"))
                val centerLon = c.getDouble(c.getColumnIndexOrThrow("centerLon"))
                val zoom = c.getInt(c.getColumnIndexOrThrow("zoom"))

                val measurementInfo = Overlay(
                    id, name, desc, time, meastype, centerLat, centerLon,
                    zoom, triplePoly
                )
                ret.add(measurementInfo)
            }
        }
        return ret
    }

    /** All stored measurements, oldest first. */
    fun getMeasurements(): List<Overlay> = queryMeasurements()

    /** Gives the measurement [m] the name [name]. */
    fun renameMeasurement(m: Overlay, name: String) {
        val values = ContentValues()
        values.put("name", name)
        // Only name changes here; time is kept, unlike in updateMeasurement.
        database.update("measurements", values, "_id=?", arrayOf(m.id.toString()))
    }

    fun countMeasurements(): Long {
        return try {
            // use closes the compiled statement. On error the method returns -1, so callers can
            // tell a failure from an empty table, which gives 0.
            database.compileStatement("SELECT COUNT(_id) FROM measurements")
                .use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            -1
        }
    }

    fun insertMeasurement(measurementInfo: Overlay): Long {
        val values = buildContentValues(measurementInfo)
        // Returns the new row id, or -1 if the insert fails. "_id" as the null-column hack matters
        // only for empty values, which buildContentValues never produces.
        return database.insert("measurements", "_id", values)
    }

    fun updateMeasurement(measurementInfo: Overlay) {
        val values = buildContentValues(measurementInfo)
        // Rewrites every column, including time. An id with no row updates nothing and returns no
        // signal.
        database.update(
            "measurements", values, "_id" + "=?",
            arrayOf(measurementInfo.id.toString())
        )
    }

    /**
     * The companion extends DatabaseHolder with MeasurementStoreFactory as the way to build a
     * MeasurementStore from a Context.
     */
    companion object : DatabaseHolder<MeasurementStore, Context>(MeasurementStoreFactory)
}
