/*
 * Reads the geometry collection stored under one track's id from the repository's shape store;
 * DetailLoader runs it on the IO dispatcher, and the result may be null.
 */
package app.track

import android.content.Context
import app.render.GeometryCollection
import com.miberen.mapapp.TimedTrackPoint
import kotlinx.coroutines.CoroutineScope

class ItemDetailLoader(
    private val repo: TrackRepository,
    private val context: Context,
    private val track: TimedTrackPoint
) : suspend (CoroutineScope) -> GeometryCollection? {
    override suspend fun invoke(scope: CoroutineScope): GeometryCollection? {
        return repo.shapeStore.loadFeatureCollection(context, track.id)
    }
}
