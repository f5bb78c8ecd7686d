/*
 * Loads track lists on a background thread through the AndroidX loader framework, filtered and
 * ordered by optional query parts taken from the construction Bundle. The init block copies the
 * "wc", "wa" and "ob" extras into fields, and loadInBackground passes them unchanged to
 * TrackRepository.queryTracks.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.loader.content.AsyncTaskLoader
import app.bulkdownload.TrackRepository
import geo.TrackInfo

/**
 * A loader to load tracks from the database.
 *
 */
class TrackListLoader(context: Context, args: Bundle?) :
    AsyncTaskLoader<ArrayList<TrackInfo>>(context) {

    private val trackManager: TrackRepository
    private var cachedResults: ArrayList<TrackInfo>? = null

    private var whereClause: String? = null
    private var whereArgs: Array<String>? = null
    private var orderBy: String? = null

    init {
        trackManager = TrackRepository.getInstance(context)

        // Each key is read only when present, so a missing key or a null Bundle leaves that field
        // null for the query.
        args?.also { a ->
            if (a.containsKey("wc")) {
                whereClause = a.getString("wc")
            }
            if (a.containsKey("wa")) {
                whereArgs = a.getStringArray("wa")
            }
            if (a.containsKey("ob")) {
                orderBy = a.getString("ob")
            }
        }
    }

    override fun loadInBackground(): ArrayList<TrackInfo> {
        return trackManager.queryTracks(
            whereClause,
            whereArgs,
            orderBy
        )
    }

    override fun onStartLoading() {
        if (cachedResults != null) {
            deliverResult(cachedResults)
        }

        // takeContentChanged returns and clears the framework's content-changed flag, so a change
        // reported while stopped triggers one reload on the next start.
        if (takeContentChanged() || cachedResults == null) {
            forceLoad()
        }
    }

    companion object
}
