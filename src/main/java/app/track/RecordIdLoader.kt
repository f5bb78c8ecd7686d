/*
 * Creates a named collection in the shape store, reads it back by the returned id, and yields the
 * first match, or null when the lookup finds nothing.
 */
package app.track

import android.content.Context
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

class RecordIdLoader(
    private val repo: TrackRepository,
    private val context: Context,
    private val name: AtomicReference<String?>
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The name reference must hold a String when this runs; if it holds null, the cast throws.
        val id = repo.shapeStore.createCollection(context, name.get() as String)
        val collection = repo.shapeStore.getShapesByIds(longArrayOf(id))
        return collection.firstOrNull()
    }
}
