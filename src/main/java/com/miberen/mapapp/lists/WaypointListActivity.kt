/*
 * Shows waypoints and waypoint folders in a RecyclerView backed by WaypointListViewModel, and
 * starts the detail, edit, add, map, measure and navigation screens from them. The view model owns
 * the item list, the checked ids and the selection title. The activity observes these, rebuilds
 * the adapter for each new list, and starts or finishes a support action mode as the title becomes
 * non-null or null. The sort order is read from the activity preferences in onCreate and written
 * back in onPause. The adapter binds each row and loads photo thumbnails off the main thread into
 * a bitmap cache, then rebinds the row once a thumbnail is ready.
 */
package com.miberen.mapapp.lists

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.collection.LongSparseArray
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.WaypointStore
import app.itemlist.ItemListViewModel
import itemlist.WaypointListViewModel
import app.util.BitmapCache
import app.util.DateFormatter
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.FileLoader
import app.util.UnitFormatter
import app.util.openInGeoApp
import app.util.openInGoogleNavigation
import app.util.setStringOrHide
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.DimensionHelper
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SelectionAdapter
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TrackingLauncher
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.WaypointIcons
import com.miberen.mapapp.ui.CheckableHolder
import com.miberen.mapapp.ui.SelectableImageView
import geo.Waypoint
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * List for [Waypoint]s.
 *
 */
class WaypointListActivity : BaseListActivity<Waypoint>() {

    override val contentLayoutId = 0

    /**
     * The same instance is exposed to the base class through listViewModel, so selection state
     * read there and read here is shared.
     */
    private val viewModel: WaypointListViewModel by viewModels()

    override val listViewModel: ItemListViewModel
        get() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key matches the one written in onPause; when nothing is returned, the view model
        // keeps its default sort order.
        loadSortOrder("wpListSortOrder")?.also {
            viewModel.sortOrder = it
        }

        // Each new item list replaces the whole adapter through onWaypointsChanged, while the
        // selection title alone decides whether the action mode is shown.
        viewModel.itemsLiveData.observe(this) { onWaypointsChanged(it.filterIsInstance<Waypoint>()) }
        viewModel.selectionTitleLiveData.observe(this) { updateActionModeTitle(it) }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes changes made in the detail, edit or add screens appear;
        // the result arrives through itemsLiveData, not as a return value.
        viewModel.updateItems()
    }


    /**
     * Save the last state of the sorting to the preference.
     */
    override fun onPause() {
        super.onPause()
        // The enum ordinal is stored, so reordering the sort order constants would map saved
        // values to different orders.
        getPreferences(MODE_PRIVATE).edit()?.also {
            it.putInt("wpListSortOrder", viewModel.sortOrder.ordinal)
            it.apply()
        }
    }

    private fun onWaypointsChanged(list: List<Waypoint>) {
        // The options menu is rebuilt because the visibility of select-all depends on whether the
        // new list is empty.
        invalidateOptionsMenu()
        setupList(list)
    }

    private fun updateActionModeTitle(title: String?) {
        // A non-null title means something is selected: the action mode is started once and only
        // retitled after that, while null ends it and clears the field so the next selection opens
        // a fresh one.
        if (title != null) {
            if (actionMode == null)
                actionMode = startSupportActionMode(ActionModeCallback())
            actionMode?.title = title
            actionMode?.invalidate()
        } else {
            actionMode?.finish()
            actionMode = null
        }
    }

    private fun setupList(waypoints: List<Waypoint>) {
        // prepare the selection management.
        prepareSelection()

        val selectionListener = object : SelectionAdapter.SelectionListener<Waypoint> {
            override fun isSelectable(clickedItem: Waypoint): Boolean {
                return false
            }

            // An entry whose isSelectable is true is treated as a folder and entered through the
            // view model; any other entry opens its details screen under the "wp.id" extra, and an
            // unknown id does nothing.
            override fun onItemClicked(id: Long) {
                viewModel.findItemById(id)?.also {
                    if (it.selectable) {
                        viewModel.currentFolder = it
                    } else {
                        val intent = Intent(
                            this@WaypointListActivity,
                            WaypointDetailsActivity::class.java
                        )
                        intent.putExtra("wp.id", it.id)
                        startActivity(intent)
                    }
                }
            }

            override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: Waypoint?) {
                // After the view model updates the selection, its title observer starts or ends
                // the action mode, and invalidate re-runs onPrepareActionMode so the enabled items
                // follow the new count.
                viewModel.toggleItemSelection(checkedIDs, clickedItem)
                actionMode?.invalidate() // re-draw action-mode menu
            }
        }

        val recyclerView = recyclerView
        // A new adapter is built for each list and seeded with the view model's checked ids, so
        // existing checks survive the rebuild.
        val adapter = WaypointAdapter(this, viewModel, waypoints, selectionListener, viewModel.checkedIds)
        adapter.apply {
            // A long click switches the list into selection mode, where several rows can be
            // checked at once.
            selectionMode = SelectionAdapter.SelectionMode.LongCLickToSwitchSelectionMode
            allowMultiple = true
        }
        recyclerView.adapter = adapter

        updateSelectionMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Ids 100 and 101 are handled in onOptionsItemSelected; the order values 1 and 6 place add
        // before select-all.
        menu.add(Menu.NONE, 100, 1, StringIds.addWaypoint).apply {
            setIcon(DrawableIds.icAdd)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        menu.add(Menu.NONE, 101, 6, StringIds.selectAll).apply { // select all.
            setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(133)?.isVisible = viewModel.hasLocation

        // A null value before the first load counts as empty, so select-all stays hidden until
        // there is at least one item.
        menu.findItem(101).isVisible = viewModel.itemsLiveData.value?.isNotEmpty() == true

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            100 -> { // add new coordinate
                val intent = Intent(this, AddWaypointFromCoordinatesActivity::class.java)
                (viewModel.currentFolder as Waypoint?)?.also {
                    intent.putExtra("folderId", it.id)
                }
                val options = ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                startActivity(intent, options)
                return true
            }

            101 -> { // select all
                viewModel.selectAll()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun openWaypointsOnMap() {
        // With an empty set, nothing is started; otherwise the ids go to the map activity as a
        // long array.
        val ids = viewModel.childSelectedIds
        if (ids.isNotEmpty()) {
            // The map activity class comes from MapSettings specifics, and the
            // "com.miberen.view.what" extra tells it to show the listed waypoints.
            val intent = Intent(this, MapSettings.getSpecifics(this).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            intent.putExtra(
                "wps_ids",
                ids.toLongArray()
            )
            startActivity(intent)
        }
    }

    override fun openEditWaypoint(itemId: Long) {
        val intent = Intent(this, EditWaypointActivity::class.java)
        intent.putExtra("wpId", itemId)
        startActivity(intent)
    }

    override fun openFolder(folderId: Long) {
        // Only the view model changes here; the folder's contents reach the screen later through
        // itemsLiveData.
        listViewModel.openFolder(folderId)
    }

    private fun startMeasureWaypoints() {
        val ids = viewModel.childSelectedIds // measure distance

        if (ids.isNotEmpty()) {
            // This is the same map activity as in openWaypointsOnMap, but with "measure_wps" as
            // the what value; the action mode offers it only when exactly two ids are selected.
            val intent = Intent(this, MapSettings.getSpecifics(this).getMapActivityClass()).apply {
                action = Intent.ACTION_VIEW
                putExtra("com.miberen.view.what", "measure_wps")
                putExtra(
                    "wps_ids",
                    ids.toLongArray()
                )
            }
            startActivity(intent)
        }
    }

    /**
     * Binds waypoint and folder rows on top of SelectionAdapter, which keeps the checked state;
     * thumbnails are produced asynchronously and cached in the view model's BitmapCache.
     */
    private class WaypointAdapter(
        ctx: Context,
        private val viewModel: ItemListViewModel,
        waypoints: List<Waypoint>,
        selectionChangeListener: SelectionListener<Waypoint>,
        selectedIds: Set<Long>?
    ) : SelectionAdapter<Waypoint, ViewHolder>(
        ctx,
        waypoints,
        selectionChangeListener,
        selectedIds
    ) {

        private val iconProvider = WaypointIcons(ctx)
        private val distanceFormatter = DistanceFormatter()
        /**
         * Keyed by waypoint id, it is filled with the formatted coordinate string the first time a
         * non-folder row is bound.
         */
        private val photoCache = LongSparseArray<String>()
        private val coordFormatter = CoordFormatter.createFormatter(ctx)
        private val waypointStore = WaypointStore.getInstance(ctx)
        /**
         * Running on Main lets the coroutine touch the adapter after the IO work; its jobs are
         * never cancelled by this class.
         */
        private val coroutineScope = CoroutineScope(Dispatchers.Main)
        /**
         * Holds the ids whose thumbnail is being generated, so a rebind during loading does not
         * start a second load for the same photo.
         */
        private val pendingPhotoIds = HashSet<Long>()

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val wp = items[position] as Waypoint

            // Folder rows get the folder icon, and their track, note, distance, flag and lock
            // views are hidden.
            if (wp.selectable) {
                holder.thumbnailView.setImageResource(DrawableIds.icFolder)
                holder.trackIconView.visibility = View.GONE
                holder.noteView.visibility = View.GONE
                holder.distanceView.visibility = View.GONE
                holder.flagIconView.visibility = View.GONE
                holder.lockIconView.visibility = View.GONE
            } else {
                // When no bitmap can be shown yet, the rank's icon fills the thumbnail; a loaded
                // photo replaces it when notifyItemChanged rebinds the row.
                if (!checkAndBindPhoto(wp, holder.thumbnailView.getImageView(), position)) {
                    iconProvider.getIconByCode(wp.rank)?.also { holder.thumbnailView.setImageResource(it.drawableRes) }
                }
            }

            holder.titleView.text = DateFormatter.formatMillis(wp.time)
            holder.subtitleView.text = wp.name
            holder.timeView.setStringOrHide(wp.description)

            // These lines run after the folder branch, so for folders, flag and lock follow
            // hasChildren and isVisible rather than staying hidden.
            holder.flagIconView.visibility = if (wp.hasChildren) View.VISIBLE else View.GONE
            holder.lockIconView.visibility = if (wp.visible) View.VISIBLE else View.GONE

            if (!wp.selectable) {
                // The coordinates are formatted only once per id; later binds find the cached
                // string and skip the call.
                holder.noteView.text = photoCache.get(wp.id) ?: run {
                    val coordFormatted = coordFormatter.formatPointWithContext(context, wp)
                    photoCache.put(wp.id, coordFormatted)
                    coordFormatted
                }
                holder.noteView.visibility = View.VISIBLE
            } else {
                holder.noteView.visibility = View.GONE
            }

            // The "dist" property must hold a Double, because any other type makes the cast throw.
            if (wp.hasProperty("dist")) {
                holder.distanceView.text = UnitFormatter.formatDistanceDefault(
                    wp.getProperty(
                        "dist"
                    ) as Double, distanceFormatter
                ).format(context)
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            bindViewHolder(holder, wp.id, position, holder.thumbnailView)
        }

        /**
         * Returns true only when the first photo's bitmap is already cached and has been set on
         * the view. It returns false while a load is pending, when there is no photo, when the
         * file is missing, and right after a new load has started.
         */
        private fun checkAndBindPhoto(
            waypoint: Waypoint,
            imageView: ImageView,
            position: Int
        ): Boolean {
            if (pendingPhotoIds.contains(waypoint.id)) return false

            val skipResult = false
            waypointStore.getPhotos(waypoint.id).firstOrNull()?.also {
                val f = File(it.fPath)
                ErrorLog.logMessage("${waypoint.name} : containsPhoto $f")
                if (!f.exists()) return skipResult

                // The view model's database acts as the bitmap cache, keyed by the waypoint id as
                // a string, for example "42".
                val cache = viewModel.database
                cache.get(waypoint.id.toString())?.also { bitmap ->
                    imageView.setImageBitmap(bitmap)
                    return true
                }

                // The tag records which waypoint this view was bound to when the load began.
                imageView.tag = waypoint.id
                loadPhotoThumbnail(waypoint.id, position, f, cache)
            } ?: return skipResult
            return false
        }

        /**
         * Marks the id as pending, builds the thumbnail on the IO dispatcher, caches it and
         * rebinds the row at the captured position. The pending mark is removed whether or not a
         * thumbnail came back, so a null result lets the next bind try again.
         */
        private fun loadPhotoThumbnail(id: Long, position: Int, f: File, cache: BitmapCache) {
            synchronized(pendingPhotoIds) { pendingPhotoIds.add(id) }
            coroutineScope.launch {
                val thumb = withContext(Dispatchers.IO) {
                    FileLoader.createThumbnail(context, f, "thumb_wp_", DimensionHelper.getSpacingPx(context))
                }
                if (null != thumb) {
                    cache.put(id.toString(), thumb)
                    notifyItemChanged(position)
                }
                synchronized(pendingPhotoIds) { pendingPhotoIds.remove(id)}
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = inflater.inflate(ResourceIdBlockA.waypointListItem, parent, false)
            return ViewHolder(v)
        }

    }

    private class ViewHolder(itemView: View) : CheckableHolder(itemView) {

        val thumbnailView: SelectableImageView = itemView.findViewById(ResourceIds.thumbnail)
        val titleView: TextView = itemView.findViewById(ResourceIds.title)
        val subtitleView: TextView = itemView.findViewById(ResourceIds.subtitle)

        val timeView: TextView = itemView.findViewById(ResourceIds.time)

        val trackIconView: TextView = itemView.findViewById(ResourceIds.trackIcon)
        val noteView: TextView = itemView.findViewById(ResourceIds.note)
        val distanceView: TextView = itemView.findViewById(ResourceIds.distance)
        val flagIconView: ImageView = itemView.findViewById(ResourceIds.flagIcon)
        val lockIconView: ImageView = itemView.findViewById(ResourceIds.lockIcon)

        /**
         * Mirrors the checked state as the selected state on the text views, so their state-list
         * colors change; the thumbnail and icon views are left alone.
         */
        override fun onCheckedChanged(isChecked: Boolean) {
            titleView.isSelected = isChecked
            subtitleView.isSelected = isChecked
            timeView.isSelected = isChecked
            trackIconView.isSelected = isChecked
            noteView.isSelected = isChecked
            distanceView.isSelected = isChecked
        }
    }

    /**
     * Adds edit (210) through items, and navigate, share, show-on-map and measure items in
     * onCreateActionMode; all act on the view model's childSelectedIds.
     */
    private inner class ActionModeCallback(title: String? = null): SelectionActionCallback(this@WaypointListActivity, recyclerView, title) {

        override val customItems: List<MenuItemSpec> = listOf(
            MenuItemSpec(210, StringIds.edit)
        )

        private fun onShowOnMap() {
            // first() is reached only through items that onPrepareActionMode enables for exactly
            // one selection, so the set has an element.
            viewModel.findItemById(viewModel.childSelectedIds.first())?.also {
                (it as Waypoint).openInGoogleNavigation(this@WaypointListActivity)
            }
        }

        private fun onShareWaypoint() {
            // Runs only when a tracking service is available; finish() is called when
            // TrackingLauncher reports that navigation to the waypoint started.
            locationTracker?.service?.also { service ->
                viewModel.findItemById(viewModel.childSelectedIds.first())?.also {
                    if (TrackingLauncher.navigateToWaypoint(this@WaypointListActivity, service, it as Waypoint)) {
                        finish()
                    }
                }
            }
        }

        private fun onCopyWaypoint() {
            viewModel.findItemById(viewModel.childSelectedIds.first())?.also {
                (it as Waypoint).openInGeoApp(this@WaypointListActivity)
            }
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                // Item 200 (navigate label) goes to onShareWaypoint, 201 (share label) to
                // onCopyWaypoint and 202 (show on map) to onShowOnMap; the handlers act as their
                // code does, whatever their names say.
                200 -> {
                    onShareWaypoint()
                    return true
                }

                201 -> {
                    onCopyWaypoint()
                    return true
                }

                202 -> {
                    onShowOnMap()
                    return true
                }

                210 -> {
                    // Edit opens AddWaypointFromCoordinatesActivity with the "wp.id" extra set to
                    // the first selected id; with no selection, nothing starts, but the click
                    // still counts as handled.
                    viewModel.childSelectedIds.firstOrNull()?.also { wpId ->
                        startActivity(Intent(this@WaypointListActivity, AddWaypointFromCoordinatesActivity::class.java).apply {
                            putExtra("wp.id", wpId)
                        })
                    }
                    return true
                }

                MENU_ID_ROUTE_MEASURE -> {
                    this@WaypointListActivity.startMeasureWaypoints()
                    return true
                }
            }
            return super.onActionItemClicked(mode, item)
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(mode, menu)

            // All four items use order 0, so the menu shows them in the order they are added.
            menu.add(Menu.NONE, 200, 0, StringIds.navigate).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(Menu.NONE, 201, 0, StringIds.share).apply { // share
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(Menu.NONE, 202, 0, StringIds.showOnMap).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(Menu.NONE, MENU_ID_ROUTE_MEASURE, 0, StringIds.measure).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // listViewModel and viewModel are the same instance, so this count matches the ids the
            // handlers read.
            val selCount = listViewModel.childSelectedIds.size
            val enable1Wp = selCount == 1

            // Only item 200 is looked up with a safe call; the others assume that the base class
            // or onCreateActionMode added them.
            menu.findItem(200)?.isEnabled = enable1Wp
            menu.findItem(201).isEnabled = enable1Wp
            menu.findItem(202).isEnabled = enable1Wp
            menu.findItem(210).isEnabled = enable1Wp

            // Measuring needs exactly two waypoints, so the item is hidden for one selection as
            // well as for three or more.
            menu.findItem(MENU_ID_ROUTE_MEASURE)?.setVisible(viewModel.childSelectedIds.size == 2)

            return super.onPrepareActionMode(mode, menu)
        }
    }

    companion object {
        /**
         * 211 sits next to the edit id 210 and must differ from every id that the base callback's
         * menu adds.
         */
        private const val MENU_ID_ROUTE_MEASURE = 211
    }
}
