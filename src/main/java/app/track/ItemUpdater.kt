/*
 * Writes the track's pinned state back through the repository's shape store; the scope argument is
 * not used.
 */
package app.track

import com.miberen.mapapp.TimedTrackPoint
import kotlinx.coroutines.CoroutineScope

class ItemUpdater(private val repo: TrackRepository, private val track: TimedTrackPoint) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.shapeStore.updatePinnedState(track)
    }
}
