package app.waypoints

import android.content.Context
import android.os.Bundle
import androidx.core.os.BundleCompat
import app.bulkdownload.WaypointStore
import geo.Waypoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Restores the state that [WaypointOverlay.saveState] put under [key] into [overlay]: loads the
 * waypoints by their ids from the store (off the main thread), then adds them, hides the hidden
 * ones and sets the focused one.
 */
suspend fun restoreWaypoints(
    context: Context,
    view: WaypointOverlay,
    overlay: WaypointOverlay,
    bundle: Bundle,
    key: String
) {
    val ids = bundle.getLongArray(key) ?: return
    val loaded = withContext(Dispatchers.IO) {
        WaypointStore.getOrCreate(context.applicationContext).loadWaypoints(ids)
    } ?: return

    overlay.addWaypoints(loaded)

    bundle.getLongArray("${key}_hidden")?.let { hidden ->
        loaded.filter { it.id in hidden }.forEach { overlay.setHidden(it, false) }
    }

    BundleCompat.getParcelable(bundle, "${key}_focused", Waypoint::class.java)?.let { focused ->
        overlay.setFocused(loaded.firstOrNull { it.id == focused.id } ?: focused)
    }
}
