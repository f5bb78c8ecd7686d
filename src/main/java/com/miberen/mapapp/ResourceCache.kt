package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.util.ErrorLog

/**
 * Simple resource cache to avoid getting resource that are most likely
 * the same again and again.
 *
 * @param context Context-
 */
class ResourceCache private constructor(context: Context) {

    private val appContext = context.applicationContext

    private val db: SQLiteDatabase = CacheDbHelper(appContext).writableDatabase

    /**
     * Helper class.
     */
    class CacheEntry {
        var id = -1L
        var cacheId: String? = null
        var value: String? = null
        var lastUpdate = -1L
    }

    /**
     * Filter the cache entries.
     *
     * @param selection DB filter.
     * @param selectionArgs DB filter.
     * @param orderBy Order. The latest is on top if not given.
     * @param limit Limit the result.
     * @return The list of results (might be empty).
     */
    private fun queryEntries(
        selection: String,
        selectionArgs: Array<String>,
        orderBy: String? = null,
        limit: String? = null
    ): List<CacheEntry> {
        val result = ArrayList<CacheEntry>()
        val ordering = orderBy ?: "_id DESC" // Order the latest on top
        try {
            val cursor = db.query(
                "cached",
                arrayOf("_id", "cacheId", "value", "lastUpdate"),
                selection, selectionArgs, null, null, ordering, limit
            ) ?: return result

            cursor.use { c ->
                while (c.moveToNext()) {
                    val e = CacheEntry()
                    e.id = c.getLong(c.getColumnIndex("_id"))
                    e.cacheId = c.getString(c.getColumnIndex("cacheId"))
                    e.value = c.getString(c.getColumnIndex("value"))
                    e.lastUpdate = c.getLong(c.getColumnIndex("lastUpdate"))

                    result.add(e)
                }
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }

        return result
    }

    /**
     * Get a cached value by its unique ID.
     *
     * @param uniqueCacheId the ID; must be unique!
     * @return The value or null if not in cache.
     */
    fun getValueByCacheId(uniqueCacheId: String): String? {
        val e = queryEntries("cacheId=?", arrayOf(uniqueCacheId)).firstOrNull()
        return e?.value
    }

    /**
     * Store a cached value.
     *
     * @param uniqueCacheId The unique ID to get the cached value.
     * @param value The value.
     */
    fun putValue(uniqueCacheId: String, value: String) {
        val cv = ContentValues()
        cv.put("value", value)
        cv.put("lastUpdate", System.currentTimeMillis())

        val entries = queryEntries("cacheId=?", arrayOf(uniqueCacheId))

        if (entries.isNotEmpty()) {
            db.update("cached", cv, "cacheId=?", arrayOf(uniqueCacheId))
        } else {
            cv.put("cacheId", uniqueCacheId)
            db.insert("cached", "_id", cv)
        }
    }

    /**
     * DB Helper.
     */
    private class CacheDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "cached_resources.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS cached (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                        + " NOT NULL,"
                        + "cacheId TEXT NOT NULL, "
                        + "value TEXT,"
                        + "lastUpdate INTEGER"
                        + ");"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // nothing to do
        }
    }

    companion object : LazyValue<ResourceCache, Context>(::ResourceCache)
}
