/*
 * Loads one track's geometry through ItemDetailLoader on the IO dispatcher, then builds a visible
 * map layer from it and publishes the shapes and the layer through the repository's live values.
 */
package app.track

import android.content.Context
import app.bulkdownload.ShapeStore
import com.miberen.mapapp.TimedTrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DetailLoader(
    private val context: Context,
    private val repo: TrackRepository,
    private val track: TimedTrackPoint
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // withContext returns to the caller's context, so the lines after it run there rather than
        // on IO.
        val shapes = withContext(Dispatchers.IO, ItemDetailLoader(repo, context, track))

        // A null result leaves the previous detail and layer values untouched.
        if (shapes != null) {
            val layer = ShapeStore.factory.createLayer(context, shapes)
            layer.setVisible(true)
            repo.detailLive.value = shapes
            repo.layerLive.value = layer
        }
    }
}
