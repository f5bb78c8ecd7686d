package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.gpx.GpxWaypointWriter
import app.util.ErrorLog
import app.util.FileUtils
import geo.Waypoint
import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * Access the cities database.
 */
class CityDatabase private constructor(context: Context) : DatabaseProvider {

    private val database: SQLiteDatabase

    override fun getDatabase(): SQLiteDatabase = database

    init {
        val appContext = context.applicationContext
        val dbFile = context.getDatabasePath(DB_NAME)
        if (!dbFile.exists()) {
            try {
                copyDatabaseFromAssets(appContext)
            } catch (e: IOException) {
                ErrorLog.logError(e)
            }

        }
        val settings = MapSettings.getSpecifics(appContext)
        database = CityDatabaseHelper(appContext, settings.dbVersion).readableDatabase
    }

    @Throws(IOException::class)
    private fun copyDatabaseFromAssets(context: Context) {
        val inp = context.assets.open(DB_NAME)
        val outFile = context.getDatabasePath(DB_NAME)
        FileUtils.writeStreamToFile(inp, outFile)
    }

    /**
     * Exports all entries of the cities table to a GPX file (as waypoints).
     *
     * @param toDir The directory a new file will be created.
     * @return A handle to the new file.
     */
    fun exportGpx(ctx: Context, toDir: File): File {
        val lst = ArrayList<Waypoint>()
        val filename = "${ctx.packageName}_cities.gpx"
        val outFile = File(toDir, filename)
        val columns = CityColumns.columns
        database.query("cities", columns, null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val lon = c.getDouble(c.getColumnIndex("lon"))
                val lat = c.getDouble(c.getColumnIndex("lat"))
                val label = c.getString(c.getColumnIndex("label"))
                lst.add(Waypoint(label, lat, lon, -1L))
            }
        }

        val gpxWaypointWriter = GpxWaypointWriter(ctx.getString(R.string.gpx_cities))
        return gpxWaypointWriter.export(ctx, outFile, lst, filename)
    }

    /**
     * Opens the 'cities' database; on an upgrade the database is replaced by the copy
     * stored in the assets.
     */
    private inner class CityDatabaseHelper(context: Context, version: Int) :
        SQLiteOpenHelper(context, DB_NAME, null, version) {
        private val appContext: Context = context.applicationContext

        override fun onCreate(db: SQLiteDatabase) {
            // the database is copied from the assets, nothing to create here
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < newVersion) {
                try {
                    copyDatabaseFromAssets(appContext)
                } catch (e: IOException) {
                    ErrorLog.logError(e)
                }

            }
        }
    }

    fun countCities(): Long {
        try {
            return database.compileStatement("SELECT COUNT(*) FROM cities").use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLog.logError(e)
            return -1
        }

    }

    companion object : DatabaseHolder<CityDatabase, Context>(::CityDatabase) {
        private const val DB_NAME = "cities.db"
    }
}
