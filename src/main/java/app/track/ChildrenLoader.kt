/*
 * Queries the shapes whose parentId is the selected track's id, stores them in the repository, and
 * returns what repo.ingest makes of them.
 */
package app.track

import kotlinx.coroutines.CoroutineScope

class ChildrenLoader(private val repo: TrackRepository) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // With no track selected, the query uses -1 as the parent id.
        val pid = repo.selectedTrack.value?.id ?: -1L
        val children = repo.shapeStore.queryShapeInfos("parentId=?", arrayOf(pid.toString()))
        repo.setChildren(children)
        return repo.ingest(children)
    }
}
