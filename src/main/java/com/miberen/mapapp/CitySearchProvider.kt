/*
 * Searches cities in a SQLite table for the search framework. The constructor opens the shared
 * city database once and records whether that worked, and isAvailable reports that flag. search
 * matches labels by case-insensitive prefix and turns each row into a city-category result.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import app.search.SearchProvider
import app.search.SearchResult
import app.util.ErrorLog
import geo.BoundingBox
import java.util.Locale

class CitySearchProvider(context: Context) : SearchProvider {

    private var database: SQLiteDatabase? = null

    private val available: Boolean

    init{
        // If opening throws, the error is logged and the provider stays unavailable instead of
        // failing construction.
        try {
            database = CityDatabase.getOrCreate(context).database
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
        available = database != null
    }

    override fun isAvailable(): Boolean {
        return available
    }

    @SuppressLint("Range")
    override fun search(
        ctx: Context,
        searchTerm: String,
        mapviewBounds: BoundingBox,
        location: Location?
    ): ArrayList<SearchResult>? {
        // Returns null when there is no database, while no matches give an empty list.
        if (database == null) {
            return null
        }

        val results = ArrayList<SearchResult>()

        val lowercaseQuery = searchTerm.trim().lowercase(Locale.ROOT)
        // LIMIT is appended inside the selection text, so at most five rows come back.
        val selection = "lower(label) LIKE ? LIMIT 5"
        // The trailing wildcard makes a prefix match: "  Ber " becomes "ber%".
        val selectionArgs = arrayOf("$lowercaseQuery%")

        try {
            (database?.query("cities", columns, selection, selectionArgs, null, null, null)
                ?: return results).use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        val label = cursor.getString(cursor.getColumnIndex("label"))
                        val lat = cursor.getDouble(cursor.getColumnIndex("lat"))
                        val lon = cursor.getDouble(cursor.getColumnIndex("lon"))

                        val category = ctx.getString(AppStrings.search_category_city)
                        val desc = ""
                        val result = SearchResult(category, label, lat, lon, desc)
                        results.add(result)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            // Query or cursor errors are logged, and the rows collected before the failure are
            // still returned.
            ErrorLog.logException(e)
        }

        return results
    }

    companion object {
        val columns = arrayOf("label", "lat", "lon")
    }
}
