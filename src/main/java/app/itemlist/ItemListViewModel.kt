/*
 * Base view model for a list of items grouped in folders. It holds the open folder, sort order,
 * selection sets and per-folder scroll positions, and exposes them to the UI through LiveData.
 * Setting currentFolder or sortOrder reloads or re-sorts the list. Construction reads the stored
 * map center and the last device location, then publishes an address or formatted coordinates.
 * Subclasses supply the items, folder contents, locations and titles, while updateDistances writes
 * the "dist" and "distMapCenter" properties whose keys the distance sort orders pass to
 * DistDataSetB.
 */
package app.itemlist

import android.app.Application
import android.content.res.Resources
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordProvider
import geo.FolderItem
import geo.GeoPoint
import geo.GeoPoint2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import app.search.GeoLookup
import app.util.BitmapCache
import app.util.DescendingIdComparator
import app.util.DistDataSetB
import app.util.DistanceCalculator
import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.LocationProvider2
import app.util.WaypointComparator

/**
 * Base AndroidViewModel for lists of items organized in folders.
 *
 * @param app App-Context
 */
abstract class ItemListViewModel(app: Application) : AndroidViewModel(app) {

    var currentFolder: FolderItem? = null
        set(value) {
            // The old field value is read before it is overwritten, so currentFolderId keeps the
            // id of the folder being left, or -1 if none was open. saveCurrentIndex later writes
            // to that id's entry.
            currentFolderId = field?.id ?: -1
            field = value
            // Selection counts as active exactly when a folder is set. updateItems runs after the
            // assignment, so the subclass already sees the new folder.
            selectionActiveLiveData.value = value != null
            updateItems()
        }

    var sortOrder: SortOrder = SortOrder.Date
        set(value) {
            field = value
            // Nothing happens until a list has been published. The same ArrayList is sorted in
            // place and then set again, which still makes the LiveData notify its observers.
            itemsLiveData.value?.let {
                sortItems(it, value)
                itemsLiveData.value = it
            }
        }

    private var currentFolderId: Long = -1

    /**
     * Maps a folder id to a saved list index. The key -1 stands for no open folder.
     */
    private val scrollPositions = HashMap<Long, Int>()

    val selectionActiveLiveData: MutableLiveData<Boolean> = MutableLiveData(false)

    var checkedIds: Set<Long>? = null

    /**
     * Runs on the main thread and is cancelled in onCleared, so work launched here stops with the
     * view model.
     */
    protected val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Receives the ids of checked items that are selectable.
     */
    val selectedIds = HashSet<Long>()

    /**
     * Receives the ids of checked items that are not selectable, plus the children of selectable
     * ones. The selection title counts only this set.
     */
    val childSelectedIds = HashSet<Long>()

    val selectionTitleLiveData: MutableLiveData<String?> = MutableLiveData(null)

    private val mapCenter: GeoPoint

    /**
     * The cache is built only when database is first read.
     */
    private val databaseLazy = lazy {
        createDatabase(app)
    }

    val database: BitmapCache
        get() = databaseLazy.value

    private var lastLocation: Location?

    private val locationHelper: CoordProvider

    protected val resources: Resources = app.resources

    private val distanceCalculator = DistanceCalculator()

    val filterLiveData = MutableLiveData("")

    val addressLiveData = MutableLiveData<String?>(null)

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
        // If the preference keys are missing, both coordinates fall back to 0.
        val mcLat = GeoPoint.fromE6(prefs.getInt("map.lat", 0))
        val mcLon = GeoPoint.fromE6(prefs.getInt("map.lon", 0))
        mapCenter = GeoPoint(mcLat, mcLon)

        lastLocation = LocationProvider2.getLastLocation(app.applicationContext)
        locationHelper = CoordFormatter.createFormatter(app.applicationContext)
        lastLocation?.let {
            val ctx = app.applicationContext
            // When online, the address comes back later through the lookup callback. When offline,
            // the formatted coordinates are set at once. Without a last location, addressLiveData
            // stays null.
            if (FeatureChecker.isOnline(ctx)) {
                GeoLookup.lookupAddress(ctx, it.latitude, it.longitude) { result ->
                    var addr = result
                    // fall back to the formatted coordinates when no address was found
                    if (addr.isNullOrBlank()) {
                        addr = locationHelper.formatLocation(ctx, it)
                    }
                    addressLiveData.value = addr
                }
            } else {
                addressLiveData.value = locationHelper.formatLocation(ctx, it)
            }
        }
    }

    val selectedItemIds: ArrayList<Long>
        get() {
            // Builds a new list on every read: the selectedIds entries first, then the
            // childSelectedIds entries.
            val result = ArrayList<Long>()
            result.addAll(selectedIds)
            result.addAll(childSelectedIds)
            return result
        }

    val hasLocation: Boolean
        get() = lastLocation != null

    abstract val itemsLiveData: MutableLiveData<ArrayList<FolderItem>>

    fun getCurrentIndex(): Int {
        val id = currentFolder?.id ?: -1
        // Returns -1 when no position has been saved for the current folder's id.
        return if (scrollPositions.containsKey(id)) {
            scrollPositions[id]!!
        } else -1
    }

    fun saveCurrentIndex(index: Int) {
        scrollPositions[currentFolderId] = index
    }

    abstract fun updateItems()

    abstract fun reload()

    protected open fun sortItems(items: ArrayList<FolderItem>, sortOrder: SortOrder) {
        when (sortOrder) {
            SortOrder.Name -> items.sortWith(WaypointComparator())
            SortOrder.DistanceDeviceLocation -> items.sortWith(DistDataSetB("dist"))
            SortOrder.DistanceMapCenter -> items.sortWith(
                DistDataSetB("distMapCenter")
            )

            else -> {
                // Date, TrackLength and RouteLength all land here in this base version and sort by
                // descending id.
                items.sortWith(DescendingIdComparator())
            }
        }
    }

    /**
     * Example: checkedIds {5} with selectable item 5 whose folder holds 7 and 8 gives selectedIds
     * {5}, childSelectedIds {7, 8} and the title formatSelectionCount(2). An empty set clears
     * everything. A null item with a non-empty set only refreshes the title.
     */
    fun toggleItemSelection(checkedIds: Set<Long>, item: FolderItem?) {
        val selected = checkedIds.isNotEmpty()
        if (selected.not()) {
            selectedIds.clear()
            childSelectedIds.clear()
            selectionTitleLiveData.value = null
        } else {
            item?.let {
                if (checkedIds.contains(it.id)) {
                    ErrorLog.log("item selected: ${it.id}")
                    if (it.selectable) {
                        selectedIds.add(it.id)
                        // Called with no filter, so every child of the folder is added.
                        val children = getItemsInFolder(it.id).map { item -> item.id }
                        childSelectedIds.addAll(children)
                    } else {
                        childSelectedIds.add(it.id)
                    }

                } else {
                    ErrorLog.log("item de-selected: ${it.id}")
                    if (it.selectable) {
                        selectedIds.remove(it.id)
                        val children = getItemsInFolder(it.id).map { item -> item.id }
                        // Removes that folder's children even if they were also checked one by
                        // one.
                        childSelectedIds.removeAll(children.toSet())
                    } else {
                        childSelectedIds.remove(it.id)
                    }
                }
            }

            if (selectedIds.isEmpty() && childSelectedIds.isEmpty()) {
                selectionTitleLiveData.value = null
            } else {
                selectionTitleLiveData.value = formatSelectionCount(childSelectedIds.size)
            }
        }

        // Stored on every call, including when the set is empty.
        this.checkedIds = checkedIds
    }

    fun clearSelection() {
        selectedIds.clear()
        childSelectedIds.clear()
        this.checkedIds = null
        selectionTitleLiveData.value = null
    }

    abstract fun getItemsInFolder(folderId: Long, filter: String? = null): List<FolderItem>

    protected fun updateDistances(items: List<FolderItem>) {
        if (items.isEmpty()) {
            return
        }

        items.forEach {
            // Only non-selectable items get distances. Items without a location are skipped.
            if (!it.selectable) {
                val point = getLocationOf(it) ?: return@forEach
                // "dist" is set only when a device location is known. "distMapCenter" is always
                // computed from the stored map center.
                lastLocation?.let { loc ->
                    it.setProperty("dist", distanceCalculator.distanceFromLocation(loc, point))
                }
                it.setProperty("distMapCenter", distanceCalculator.distanceFromPoint(mapCenter, point))
            }
        }
    }

    /**
     * Return an optional location of the given item which is used to calculate the
     * distance from the current location and from the map center.
     */
    abstract fun getLocationOf(item: FolderItem): GeoPoint2?

    /**
     * Rename the given item.
     */
    abstract fun renameItem(id: Long, name: String)

    /**
     * Searches only the list that is currently published. Returns null if no list is loaded yet or
     * the id is absent.
     */
    fun findItemById(id: Long): FolderItem? = itemsLiveData.value?.find {
        it.id == id
    }

    /**
     * To be called when the search query is changed.
     *
     * @param query The search query.
     */
    abstract fun onQueryChanged(query:  String)

    abstract fun formatSelectionCount(count: Int): String

    /**
     * Open the given folder.
     *
     * @param id The ID of the folder to be opened.
     */
    abstract fun openFolder(id: Long)

    /**
     * The title for showing the current "folder".
     */
    abstract fun getTitle(): String?

    override fun onCleared() {
        // Cancels the coroutine scope before the base class clean-up runs.
        scope.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Create the [BitmapCache] database
         */
        private fun createDatabase(application: Application): BitmapCache =
            BitmapCache(application.applicationContext)
    }
}
