/*
 * Copies the repository's items into a list and returns whatever repo.ingest produces from it.
 */
package app.track

import kotlinx.coroutines.CoroutineScope

class ItemsLoadCoroutine(private val repo: TrackRepository) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val items = repo.items().toList()

        return repo.ingest(items)
    }
}
