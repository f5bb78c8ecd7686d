package com.miberen.mapapp.backup

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackRepository
import app.bulkdownload.WaypointStore
import com.miberen.mapapp.AppUtils
import org.json.JSONObject

/**
 * State of the backup screen: how many items of each kind a backup would hold, and the backup's descriptor
 * (the meta.inf entry that RestoreMetaReader reads back).
 */
class MapAppContext {
    val waypointCount: MutableLongState = mutableLongStateOf(0L)
    val trackCount: MutableLongState = mutableLongStateOf(0L)
    val routeCount: MutableLongState = mutableLongStateOf(0L)
    val measurementCount: MutableLongState = mutableLongStateOf(0L)
    val shapeCount: MutableLongState = mutableLongStateOf(0L)
    val photoCount: MutableIntState = mutableIntStateOf(0)

    /** Builds the meta.inf descriptor of a backup from the app's version, its databases and the counts above. */
    fun loadDescriptor(context: Context): JSONObject {
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        return JSONObject().apply {
            put("app_name", appName)
            put("package", context.packageName)
            put("version_string", AppUtils.getVersionName(context))
            put("version_code", AppUtils.getVersionCode(context))
            put("timestamp", System.currentTimeMillis())
            put("db_waypoints_version", WaypointStore.getOrCreate(context).getDatabase().version)
            put("db_tracks_version", TrackRepository.getOrCreate(context).getDatabase().version)
            put("db_routes_version", RouteDatabase.getOrCreate(context).getDatabase().version)
            put("count_waypoints", waypointCount.longValue.toInt())
            put("count_tracks", trackCount.longValue.toInt())
            put("count_routes", routeCount.longValue.toInt())
        }
    }
}
