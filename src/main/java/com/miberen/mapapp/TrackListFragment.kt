/*
 * Shows saved tracks and track folders in a folder browser, reading and writing them through
 * TrackRepository. queryItems loads rows off the main thread, then builds a new TrackListAdapter
 * and applies the current sort order; reload applies it again. The options menu offers a new-track
 * wizard, folder creation and sorting. A contextual action mode acts on the selected tracks: show
 * on map, details, move, export, share, convert to route, and elevation. Dialog results come back
 * through onActivityResult (delete confirmation, statistics date range) and onAction (new folder,
 * rename).
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import app.bulkdownload.ElevationCache
import app.bulkdownload.TrackRepository
import app.ui.DateRangeDialog
import app.ui.ItemPickerFragment
import app.ui.NameInputDialog
import app.util.IntervalCodec
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.RouteExporter
import app.util.ScreenUtils
import com.miberen.mapapp.P2PRouteListFragmentActivity
import com.miberen.mapapp.ui.TrackListAdapter
import com.miberen.mapapp.wizard.WizardLauncher
import common.CommonStrings
import geo.FolderItem
import geo.TrackInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hands the tracks title resource to the folder browser base and receives name-input and
 * item-action dialog callbacks.
 */
open class TrackListFragment : FolderListFragment<TrackInfo>(
    ResourceIdBlockE.tracks
), NameInputDialog.NameInputListener {

    /**
     * Assigned in onCreateView. Being lateinit, any use before that throws instead of returning
     * null.
     */
    lateinit var trackMan: TrackRepository

    /**
     * Kept so the coroutine in queryItems can build the adapter after loading has finished.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * Stays null until the first queryItems run reaches a live activity; replaced with a new
     * adapter on every query.
     */
    private var trackAdapter: TrackListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Whether the menu callbacks below run at all depends on shouldHaveOptionsMenu.
        setHasOptionsMenu(hasMenu())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        this.inflater = inflater // Save for async callback

        // Obtained with the application context rather than the fragment's activity.
        trackMan = TrackRepository.getOrCreate(requireContext().applicationContext)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // All items here are in group 101: 100 opens the wizard, 120 creates a folder, and 130 is
        // the sort submenu holding 131 to 133. Id 120 is not matched in onOptionsItemSelected, so
        // it falls through to the base class.
        menu.add(101, 100, 0, ResourceIdBlockE.add_track).setIcon(DrawableIds.ic_add)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // In dual-pane layout this item and the sort submenu move into the overflow menu;
        // otherwise they show in the bar when there is room.
        menu.add(101, 120, 0, ResourceIdBlockE.new_folder).setIcon(DrawableIds.ic_folder_add)
            .setShowAsAction(
                if (!isDualPane) {
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                } else {
                    MenuItem.SHOW_AS_ACTION_NEVER
                }
            )

        val sub = menu.addSubMenu(101, 130, 0, ResourceIdBlockE.sort)
        sub.add(0, 131, 0, ResourceIdBlockE.sort_name_az)
        sub.add(0, 132, 0, CommonStrings.sort_name_za)
        sub.add(0, 133, 0, ResourceIdBlockE.sort_latest_first)

        val subItem = sub.item
        subItem.setIcon(DrawableIds.ic_sort)
        subItem.setShowAsAction(
            if (!isDualPane) {
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            } else {
                MenuItem.SHOW_AS_ACTION_NEVER
            }
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            100 -> {
                val act = requireActivity()
                WizardLauncher.start(act)
                true
            }

            // The dialog starts out spanning the earliest to the latest track time. Through
            // setTargetFragment, its result reaches onActivityResult under
            // REQUEST_STATS_BY_PERIOD.
            140 -> {
                val df = DateRangeDialog()
                val extras = Bundle()
                val startTS = trackMan.aggregateAllTracks(IntervalCodec.AggregateFunction.MIN)
                val endTS = trackMan.aggregateAllTracks(IntervalCodec.AggregateFunction.MAX)
                extras.putLong("start_ts", startTS)
                extras.putLong("end_ts", endTS)
                df.arguments = extras
                df.setTargetFragment(this, REQUEST_STATS_BY_PERIOD)
                DialogHelper.showDialog(activity, df)
                true
            }

            // Sort ids 131, 132 and 133 map to orders 0, 1 and 2, in the same order as the submenu
            // titles (name A–Z, Z–A, latest first).
            131 -> {
                setSortOrder(trackAdapter, 0)
                true
            }

            132 -> {
                setSortOrder(trackAdapter, 1)
                true
            }

            133 -> {
                setSortOrder(trackAdapter, 2)
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun getItemAt(position: Int): TrackInfo? = trackAdapter?.getItem(position) as TrackInfo?

    override fun getPositionOf(item: TrackInfo): Int {
        // The !! throws if this is called before the first query has created the adapter.
        return trackAdapter!!.indexOfId(item.id)
    }

    override fun getChildren(folderId: Long): ArrayList<TrackInfo> = getChildItems(folderId)

    override fun getChildItems(folderId: Long): ArrayList<TrackInfo> {
        // Returns the direct children of one folder, with higher itemType values first and then
        // ordered by name.
        return trackMan.queryTracks("parentId =?", arrayOf(folderId.toString()), "itemType DESC, name")
    }

    override fun reload() {
        super.reload()
        // Applies the stored sortOrder to the adapter that is current at this moment. queryItems
        // applies it again once its new adapter is in place.
        setSortOrder(trackAdapter, sortOrder)
    }

    override fun renameItem(item: TrackInfo) {
        // Renaming opens EditTrackActivity for the track instead of a name dialog.
        val i = Intent(activity, EditTrackActivity::class.java)
        i.putExtra("trackId", item.id)
        startActivity(i)
    }

    override fun formatItemCount(count: Int): String {
        // count is passed twice: once to pick the plural form and once as the format argument, so
        // 1 uses the singular string and 5 the plural.
        return resources.getQuantityString(ResourceIdBlockC.track_count, count, count)
    }

    override fun findItemsByIds(ids: LongArray?): List<TrackInfo>? {
        // Null and empty id arrays both give null rather than an empty list.
        if (ids == null || ids.isEmpty()) return null
        return trackMan.queryTracksByIds(ids.toList())
    }

    override fun moveSelectedToFolder(folderId: Long) {
        // With an empty selection nothing happens and the action mode stays open. Otherwise
        // parentId is changed on the in-memory items, then saved in a single update before the
        // list reloads.
        if (selectedItems.isNotEmpty()) {
            selectedItems.forEach { item ->
                (item as TrackInfo).parentId = folderId
            }
            trackMan.updateParentIds(selectedItems)
            reload()
            finishActionMode()
        }
    }

    /**
     * The base class receives actionItemIds (202, 2) and this second id list; how it uses them
     * lives in SelectionActionCallback.
     */
    private inner class ActionModeCallback : SelectionActionCallback(
        actionItemIds,
        listOf(2, 201, 6, 12, 11)
    ) {

        private fun handleActionItem(mode: ActionMode, item: MenuItem): Boolean {
            // Returns false when nothing is selected. Single-track actions all use the first
            // selected item, while show on map and export take every selected id.
            if (selectedItems.isEmpty()) return false
            val trackId = (selectedItems[0] as TrackInfo).id
            return when (item.itemId) {
                1 -> {
                    pickTracks(selectedItemIds)
                    true
                }

                2 -> {
                    openTrackDetailsActivity(trackId)
                    true
                }

                5 -> {
                    exportTracks(selectedItemIds)
                    true
                }

                6 -> {
                    exportSingleTrack(trackId)
                    true
                }

                // Loads elevation for the track asynchronously, passing -1 as the second argument.
                // On OK the profile dialog opens with the returned elevationId; any other status
                // shows the result message as a toast.
                17 -> {
                    // The !! throws if the fragment is no longer attached when the action is
                    // clicked.
                    val elevMgr = ElevationCache.getOrCreate(context!!)
                    elevMgr.prepare()
                    elevMgr.loadElevation(
                        trackId, -1, object : ElevationCache.ElevationLoadListener {
                            override fun onResult(result: ElevationCache.ResultKey) {
                                when (result.status) {
                                    ElevationCache.ResultKey.ElevationLoadStatus.OK -> {
                                        val df = ElevationProfileDialog()
                                        val extras = Bundle()
                                        extras.putLong("elevId", result.elevationId)
                                        df.arguments = extras
                                        DialogHelper.showDialog(parentFragmentManager, df)
                                    }

                                    else -> {
                                        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        })
                    true
                }

                202 -> {
                    val msg = getString(ResourceIdBlockE.select_folder)
                    showFolderPicker(selectedItems, msg)
                    true
                }

                10 -> {
                    openTrackAnimationActivity(trackId)
                    true
                }

                // Items 11 and 12 (convert to route, and reversed) run playTrackAnimation with
                // reverse false or true.
                11 -> {
                    playTrackAnimation(trackId, false)
                    true
                }

                12 -> {
                    playTrackAnimation(trackId, true)
                    true
                }

                else -> false
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val fm = this@TrackListFragment

            menu.add(0, 1, 0, ResourceIdBlockE.show_on_map)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 2, 0, CommonStrings.details)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 202, 0, "${fm.getString(ResourceIdBlockE.move_to)}…")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // Delete (200) and rename (201) have no case in handleActionItem; they are left to the
            // base callback, which onActionItemClicked asks first.
            menu.add(0, 200, 0, CommonStrings.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 201, 0, ResourceIdBlockE.rename)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 5, 0, ResourceIdBlockE.export)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 6, 0, ResourceIdBlockE.share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 11, 0, ResourceIdBlockE.convert_to_route)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 12, 0, ResourceIdBlockE.convert_to_route_reversed)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 17, 0, ResourceIdBlockE.elevation)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)
            // Show on map is enabled only while at least one item is selected.
            setMenuItemEnabled(menu, 1, selectedItems.size > 0)
            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            // The base callback gets the first chance; this class's ids run only when it returns
            // false.
            if (super.onActionItemClicked(actionMode, item)) {
                return true
            }
            return handleActionItem(actionMode, item)
        }
    }

    private fun deleteTracks(ids: LongArray) {
        // Deletion runs on the IO dispatcher, and the list is updated back on Main. If the
        // repository reports false, or the activity is no longer alive, the list and selection are
        // left untouched.
        CoroutineScope(Dispatchers.Main).launch {
            val wasDeleted = withContext(Dispatchers.IO) {
                trackMan.deleteTracks(ids)
            }
            if (wasDeleted) {
                activity?.takeIf { DeviceUtils.isActivityAlive(it) }?.also {
                    // Clears the checked rows first, then removes each deleted id from the
                    // adapter, and only then notifies once and clears the selection.
                    listView.clearChoices()

                    trackAdapter?.also { adapter ->
                        ids.forEach { trackId ->
                            adapter.remove(adapter.findItemById(trackId) as TrackInfo?)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    clearSelection()
                }
            }
        }
    }

    private fun playTrackAnimation(trackId: Long, reverse: Boolean) {
        val act = this.activity ?: return
        val applicationContext = act.applicationContext

        // Orientation stays locked while the route export runs and is unlocked in its completion
        // block, just before P2PRouteListFragmentActivity opens.
        ScreenUtils.setOrientationLock(act, true)
        RouteExporter.exportRoute(applicationContext, trackId, reverse) {
            // Uses the act captured above, and opens the route list only while it is alive.
            ScreenUtils.setOrientationLock(act, false)
            if (DeviceUtils.isActivityAlive(act)) {
                val intent = Intent(act, P2PRouteListFragmentActivity::class.java)
                act.startActivity(intent)
            }
        }
    }

    private fun exportTracks(trackIDs: List<Long>) {
        val df = ItemPickerFragment()
        val extras = Bundle()
        // Unlike exportSingleTrack, this picker is marked export_only and receives every selected
        // id.
        extras.putBoolean("export_only", true)
        extras.putInt("dbItemType", 2)
        extras.putLongArray("dbItemIDs", trackIDs.toLongArray())
        df.arguments = extras

        DialogHelper.showDialog(activity, df)
    }

    private fun openTrackAnimationActivity(trackId: Long) {
        val context = this.context
        val clazz = MapSettings.getSpecifics(context).trackAnimationActivity
        // The specifics may name no animation activity; in that case only a toast appears.
        if (clazz != null) {
            val intent = Intent(activity, clazz)
            intent.putExtra("trackId", trackId)
            startActivity(intent)
        } else {
            Toast.makeText(context, "No track animation activity defined!", Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun exportSingleTrack(trackId: Long) {
        val df = ItemPickerFragment()
        val extras = Bundle()
        extras.putInt("dbItemType", 2)
        extras.putLongArray("dbItemIDs", LongArray(1) { trackId })
        df.arguments = extras

        DialogHelper.showDialog(activity, df)
    }

    private fun openTrackDetailsActivity(trackId: Long) {
        val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
        intent.putExtra("trackId", trackId)
        startActivity(intent)
    }

    private fun pickTracks(trackIDs: List<Long>) {
        val activity = requireActivity()
        // In single-pane layout the tracks open through the repository. In dual-pane layout the
        // ids go to the host activity, and nothing happens if it does not implement
        // TrackSelectionListener.
        if (!isDualPane) {
            TrackRepository.startTracksActivity(
                activity, trackIDs.toLongArray(), true
            )
        } else {
            if (activity is TrackSelectionListener) {
                activity.onTracksSelected(
                    trackIDs.toLongArray()
                )
            }
        }
    }

    /**
     * Implemented by a host activity that wants selected track ids handed to it in dual-pane
     * layout.
     */
    interface TrackSelectionListener {
        fun onTracksSelected(trackIds: LongArray)
    }

    override fun onNameEntered(action: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        when (action) {
            // Creates a folder with the entered name, shows the name as a toast, and reloads the
            // list.
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                trackMan.insertTrackFolder(requireContext(), name)
                reload()
            }

            201 -> {
                // Renames only when exactly one id arrives. If the track is not found, the update
                // is skipped but the list still reloads.
                if (itemIds?.size == 1) {
                    val trackInfo = trackMan.getTrackById(itemIds[0])
                    trackInfo?.also {
                        it.name = name
                        trackMan.updateTrackInfo(it)
                    }
                    reload()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // refreshOnResume lives in the companion and starts out true, so the first resume after
        // class load, or after requestRefresh(true), ends any open action mode and clears the flag
        // for every instance.
        if (refreshOnResume) {
            finishActionMode()
            refreshOnResume = false
        }
    }

    override fun queryItems(selection: String, selectionArgs: Array<String>, cb: OnCompleteCallback?) {
        // The query runs on the Default dispatcher while "loading" is shown. If the activity is
        // gone afterwards, the adapter is not replaced, cb is never called and the loading text
        // stays.
        CoroutineScope(Dispatchers.Main).launch {
            folderTitleTV.setText(CommonStrings.loading)
            val items = withContext(Dispatchers.Default) {
                trackMan.queryTracks(selection, selectionArgs, "itemType DESC, name")
            }
            updateLocationInfo()

            activity?.takeIf { DeviceUtils.isActivityAlive(it) }?.also {
                trackAdapter = TrackListAdapter(it.applicationContext, inflater, items)
                // The new adapter takes the location just refreshed by updateLocationInfo and this
                // fragment as its listener.
                trackAdapter!!.lastLocation = location
                trackAdapter!!.setItemClickListener(this@TrackListFragment)
                listView.adapter = trackAdapter
                setSortOrder(trackAdapter, sortOrder)
                cb?.onDone()
                folderTitleTV.setText(folderTitleText)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Anything other than RESULT_OK, such as a cancelled dialog, is ignored.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_DELETE -> {
                // Deletes the rows that are still checked once the deletion is confirmed.
                deleteTracks(checkedItemIds)
            }
            REQUEST_STATS_BY_PERIOD -> {
                if (data != null) {
                    // A missing extra falls back to -1. Both bounds are inclusive, so a start of
                    // 1000 and an end of 2000 match tracks timed exactly 1000 or 2000, listed
                    // oldest first.
                    val startTS = data.getLongExtra("start_ts", -1)
                    val endTS = data.getLongExtra("end_ts", -1)

                    val trackList =
                        trackMan.queryTracks(
                            "time >=? AND time <=?",
                            arrayOf(
                                startTS.toString(),
                                endTS.toString()
                            ),
                            "time ASC"
                        )

                    val trackIds = ArrayList<Long>()
                    trackList.forEach {
                        trackIds.add(it.id)
                    }

                    // The statistics dialog receives only the ids of the matching tracks, in time
                    // order.
                    val df = TrackStatsDialog().apply {
                        arguments = Bundle().apply {
                            putLongArray("trackIds", trackIds.toTypedArray().toLongArray())
                        }
                    }
                    DialogHelper.showDialog(activity, df)
                }
            }
        }
    }

    /**
     * A new callback is created every time an action mode starts.
     */
    override fun createActionModeCallback(): ActionMode.Callback? = ActionModeCallback()

    companion object {
        // Request codes that onActivityResult tells apart.
        private const val REQUEST_DELETE = 16711715
        private const val REQUEST_STATS_BY_PERIOD = 303

        // Passed to every ActionModeCallback instance as its first id list.
        private val actionItemIds = listOf(202, 2)

        // A single value for the whole process, shared by every fragment instance; requestRefresh
        // sets it from outside.
        private var refreshOnResume = true

        fun requestRefresh(refresh: Boolean) {
            refreshOnResume = refresh
        }
    }
}
