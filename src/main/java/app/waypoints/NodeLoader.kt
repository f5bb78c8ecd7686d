/*
 * Extension that loads stored feature collections for a list of track points by their ids and adds
 * them to a map state holder, working off the main thread and reporting back on it.
 */
@file:JvmName("NodeLoader")

package app.waypoints

import android.content.Context
import app.bulkdownload.ShapeStore
import app.overlay.MapStateHolder
import com.miberen.mapapp.TimedTrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the shapes of the given infos into this holder in the background
 * and calls [finishedCallback] on the main thread when done.
 */
fun MapStateHolder.loadShapes(
    ctx: Context,
    shapeInfos: List<TimedTrackPoint>,
    finishedCallback: () -> Unit
) {
    val shapeStore = ShapeStore.getInstance(ctx)
    CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) {
            for (shapeInfo in shapeInfos) {
                // Ids for which the store returns null are skipped, so the callback still runs
                // even if nothing was found.
                shapeStore.loadFeatureCollection(ctx, shapeInfo.id)?.let {
                    addFeatures(it)
                }
            }
        }
        finishedCallback()
    }
}
