/*
 * Loads the waypoints and folders of one folder from WaypointStore for a list screen, narrowed by
 * the search text and sorted by sortOrder, and publishes them through itemsLiveData. updateItems
 * is the single load path: reload, onQueryChanged, renameItem and deleteItems all end in it. Each
 * call to updateItems cancels the load still running. The folder comes from currentFolder, which
 * openFolder sets, with -1 standing for no folder.
 */
package itemlist

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.bulkdownload.WaypointStore
import app.itemlist.ItemListViewModel
import com.miberen.mapapp.R
import com.miberen.mapapp.lists.BaseListActivity
import geo.FolderItem
import geo.GeoPoint2
import geo.Waypoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The stored waypoints and waypoint folders of the current folder, filtered by the search
 * query and sorted by the chosen [sortOrder].
 */
class WaypointListViewModel(app: Application) : ItemListViewModel(app), BaseListActivity.ItemRemover {

    private val store: WaypointStore = WaypointStore.getOrCreate(app.applicationContext)

    override val itemsLiveData: MutableLiveData<ArrayList<FolderItem>> = MutableLiveData()

    private var query: String = ""

    private var loadJob: Job? = null

    override fun updateItems() {
        // Folder id and query are read here, before launching, so the load uses the values current
        // at call time; -1 matches what openFolder maps to a null folder.
        val folderId = currentFolder?.id ?: -1L
        val filter = query
        // Cancelling the earlier load keeps a slower, older query from overwriting the list after
        // a newer one finished.
        loadJob?.cancel()
        loadJob = scope.launch {
            val items = withContext(Dispatchers.IO) {
                // Query, distance update and sort all run on the IO dispatcher; the copy into an
                // ArrayList gives sortItems a mutable list.
                ArrayList(getItemsInFolder(folderId, filter)).also { sortItems(it, sortOrder) }
            }
            itemsLiveData.value = items
        }
    }

    override fun reload() = updateItems()

    override fun getItemsInFolder(folderId: Long, filter: String?): List<FolderItem> {
        val items: List<Waypoint> = if (filter.isNullOrBlank()) {
            // A blank or null filter lists the whole folder, ordered by itemType descending, then
            // by name.
            store.queryWaypointRows("parentId =?", arrayOf(folderId.toString()), "itemType DESC, name")
        } else {
            store.queryWaypointRows(
                "parentId =? AND name LIKE ?",
                arrayOf(folderId.toString(), "%$filter%"),
                "itemType DESC, name"
            )
        }
        updateDistances(items)
        return items
    }

    override fun getLocationOf(item: FolderItem): GeoPoint2? = item as? Waypoint

    override fun renameItem(id: Long, name: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                store.getWaypoint(id)?.let {
                    it.name = name
                    store.updateAndNotify(it)
                }
            }
            updateItems()
        }
    }

    override fun onQueryChanged(query: String) {
        this.query = query
        filterLiveData.value = query
        updateItems()
    }

    override fun formatSelectionCount(count: Int): String =
        resources.getQuantityString(R.plurals.waypoints_count, count, count)

    override fun openFolder(id: Long) {
        // The store lookup runs on the calling thread.
        currentFolder = if (id == -1L) null else store.getWaypoint(id)
    }

    override fun getTitle(): String? = currentFolder?.name

    /** Selects every entry of the shown list. */
    fun selectAll() {
        val items = itemsLiveData.value ?: return
        val ids = items.map { it.id }.toSet()
        items.forEach { toggleItemSelection(ids, it) }
    }

    /** Deletes the waypoints (and folders) with the given ids. */
    override fun deleteItems(ids: Collection<Long>) {
        // An empty id collection returns without starting a coroutine or a reload.
        if (ids.isEmpty()) return
        scope.launch {
            withContext(Dispatchers.IO) {
                store.deleteByIds(ids.toLongArray())
            }
            updateItems()
        }
    }
}
