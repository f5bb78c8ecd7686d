/*
 * Deletes the shape records of the repository's currently selected items, which are first copied
 * into a list.
 */
package app.track

import kotlinx.coroutines.CoroutineScope

class ListSaveCoroutine(private val repo: TrackRepository) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val list = repo.selectedItems().toList()
        repo.shapeStore.deleteShapeInfos(list)
    }
}
