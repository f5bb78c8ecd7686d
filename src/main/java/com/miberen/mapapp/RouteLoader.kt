package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.loader.content.AsyncTaskLoader
import app.bulkdownload.RouteDatabase
import geo.RouteInfo

/**
 * Loads the routes of the route database in the background. The arguments hold the selection
 * ("wc"), its arguments ("wa") and the sort order ("ob"); without arguments all routes load.
 */
class RouteLoader(ctx: Context, private val args: Bundle?) : AsyncTaskLoader<ArrayList<RouteInfo>>(ctx) {

    private var result: ArrayList<RouteInfo>? = null

    override fun loadInBackground(): ArrayList<RouteInfo> {
        return RouteDatabase.getDatabase(context).queryRoutes(
            args?.getString("wc"),
            args?.getStringArray("wa"),
            args?.getString("ob")
        )
    }

    override fun deliverResult(data: ArrayList<RouteInfo>?) {
        result = data
        if (isStarted) {
            super.deliverResult(data)
        }
    }

    override fun onStartLoading() {
        val cached = result
        if (cached != null) {
            deliverResult(cached)
        }
        if (takeContentChanged() || cached == null) {
            forceLoad()
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    override fun onReset() {
        super.onReset()
        onStopLoading()
        result = null
    }
}
