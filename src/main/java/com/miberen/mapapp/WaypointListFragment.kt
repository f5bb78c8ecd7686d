/*
 * Lists the waypoints kept in a WaypointStore inside a folder list, lets the user select them, and
 * runs actions on the selection through an action mode. It can hand the selection to the hosting
 * activity or open other screens. queryItems loads rows on the IO dispatcher and then builds a
 * fresh WaypointListAdapter on the main thread. Selection state lives in the inherited
 * selectedItems and selectedFolders collections. Changes such as delete, rename, move and create
 * go through the store and are followed by a reload or a direct adapter edit. The "req_code"
 * intent extra read in onCreate decides the list's choice mode and which action-mode callback is
 * created, and a companion flag asks for a refresh on the next onResume.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Filter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.ui.WaypointListAdapter
import com.miberen.mapapp.wizard.WizardLauncher
import app.util.DownloadNotification
import app.ui.ItemPickerFragment
import app.ui.NameInputDialog
import geo.FolderItem
import geo.GeoPoint
import geo.GeoPoint2
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.ResStrings
import app.bulkdownload.WaypointStore
import tasks.MapAppContext
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.toGeoPoint as fromLocation
import app.util.openInGeoApp
import app.util.openInGoogleNavigation

open class WaypointListFragment : FolderListFragment<Waypoint>(ResourceIdBlockE.waypoints), NameInputDialog.NameInputListener,
    DownloadNotification.Listener, Filter.FilterListener {

    /**
     * A hosting activity that implements this puts the fragment in picker mode, and the "show on
     * map" action then passes the selection to onWaypointsSelected instead of starting the map.
     */
    interface SelectionListener {

        fun onWaypointsSelected(selected: List<Waypoint>?)
        fun onWaypointsChanged(wps: List<Waypoint>?)

    }

    /**
     * Saved in onCreateView because queryItems needs it to build each new adapter.
     */
    private lateinit var inflater: LayoutInflater

    /**
     * Read from the activity intent in onCreate and 0 when absent. A value of 0 selects
     * WaypointSelectionCallback, 1 makes the list single-choice and blocks clicks on
     * non-selectable rows, and any other non-zero value selects ExtraActionCallback.
     */
    private var requestCode = 0

    /**
     * Stays null until the first queryItems finishes, and getItemAt and indexOf then return null
     * and -1.
     */
    private var adapter: WaypointListAdapter? = null

    /**
     * Recreated in every onResume and unbound in onPause. onCreateActionMode dereferences it with
     * !!, so it relies on the fragment having been resumed.
     */
    private var trackingHelper: LocationTracker? = null

    private lateinit var wpMan: WaypointStore

    /** The waypoint store of this list. */
    fun getWaypointManager(): WaypointStore = wpMan

    /** The selected waypoints, in list order of the selection. */
    fun selectedWaypoints(): List<Waypoint> = selectedItems.toList()

    /** Picker mode: the hosting activity takes the selected waypoints. */
    private val isPickerMode: Boolean
        get() = activity is SelectionListener

    /**
     * Sorts rows by itemType descending and then by name, and is called off the main thread from
     * queryItems.
     */
    private fun loadItems(selection: String, selectionArgs: Array<String>): ArrayList<Waypoint> =
        wpMan.queryWaypointRows(selection, selectionArgs, "itemType DESC, name")

    private fun deleteItemsInDb(ids: LongArray) {
        wpMan.deleteByIds(ids)
    }

    /** Asks before the selected waypoints are deleted; see onActivityResult. */
    private fun deleteSelected(fragment: WaypointListFragment) {
        fragment.showDeleteConfirmation()
    }


    /**
     * Deletes the rows on the IO dispatcher first and updates the UI afterwards. If the activity
     * is gone by then, the rows stay deleted but the list is left as it is.
     */
    private fun removeItemsById(removeItems: LongArray) {

        CoroutineScope(Dispatchers.Main).launch {

            withContext(Dispatchers.IO) {
                deleteItemsInDb(removeItems)
            }

            val ctx = activity
            if (ctx != null && DeviceUtils.isActivityAlive(ctx)) {
                // Checked positions are cleared before rows are removed, because removal shifts
                // positions and old checks would land on other waypoints.
                listView.clearChoices()
                selectedFolders.clear()
                selectedItems.clear()

                for (itemId in removeItems) {
                    val item = adapter?.findItemById(itemId) as Waypoint?
                    adapter?.remove(item)
                }

                adapter?.notifyDataSetChanged()
                // Makes the action-mode menu re-run its enablement rules against the now empty
                // selection.
                invalidateActionMode()
            }
        }
    }

    /**
     * Does nothing when nothing is selected. Otherwise it opens the item picker in export-only
     * mode for the selected ids, with dbItemType 0 marking them as waypoints.
     */
    private fun exportSelection() {
        val selItems = selectedItemIds

        if (selItems.isEmpty())
            return

        val frag = ItemPickerFragment()
        frag.arguments =
            Bundle().apply {
                putBoolean("export_only", true)
                putInt("dbItemType", 0)
                putLongArray("dbItemIDs", selItems.toLongArray())
            }
        DialogHelper.showDialog(activity, frag)
    }

    /**
     * Works like exportSelection but leaves out the export_only flag, so the picker opens in its
     * default mode for the same ids.
     */
    private fun showSelectionDialog() {
        val selItems = selectedItemIds


        if (selItems.isEmpty())
            return

        val frag = ItemPickerFragment()
        frag.arguments =
            Bundle().apply {
                putInt("dbItemType", 0)
                putLongArray("dbItemIDs", selItems.toLongArray())
            }

        DialogHelper.showDialog(activity, frag)
    }

    /**
     * In picker mode the list goes to the host as is, even when null or empty. Otherwise at least
     * one waypoint is needed to start the map activity chosen by MapSettings, with a view action
     * and the waypoint ids.
     */
    private fun returnOrViewWaypoints(wps: ArrayList<Waypoint>?) {
        val ctx = activity
        if (isPickerMode) {
            if (ctx is SelectionListener) {
                ctx.onWaypointsSelected(wps)
            }
        } else {
            if (wps != null && wps.size > 0) {
                Intent(
                        ctx,
                        MapSettings.getSpecifics(context).getMapActivityClass()
                    )
                    .apply {
                        action = Intent.ACTION_VIEW
                        putExtra(
                            "com.miberen.view.what",
                            "com.miberen.view.wpoints_ids"
                        )
                        putExtra(
                            "wps_ids",
                            FolderItem.toIdArray(wps)
                        )
                    }.run {
                        startActivity(this)
                    }
            }
        }
    }

    /**
     * Routes the waypoint to the openInGoogleNavigation extension, and requireActivity throws if
     * the fragment is detached.
     */
    private fun showOnMap(wp: Waypoint) {
        val ctx = requireActivity()
        wp.openInGoogleNavigation(ctx)
    }

    /**
     * Does nothing without a tracking helper and a bound service. When TrackingLauncher accepts
     * the waypoint, picker mode removes only this fragment, while other modes finish the whole
     * activity.
     */
    private fun removeFromTracking(wp: Waypoint) {
        val modeMenuHelper = trackingHelper ?: return
        val svc = modeMenuHelper.service
        if (svc != null) {
            if (TrackingLauncher.navigateToWaypoint(activity, svc, wp)) {
                if (isPickerMode) {
                    activity?.supportFragmentManager
                        ?.beginTransaction()?.remove(this)?.commit()
                } else {
                    activity?.finish()
                }
            }
        }
    }

    private fun openDetailsView(wp: Waypoint) {
        val ctx = requireActivity()
        wp.openInGeoApp(ctx)
    }

    /**
     * Positions are looked up by waypoint id in the current adapter, so a waypoint not yet loaded
     * gives -1.
     */
    override fun getPositionOf(item: Waypoint): Int {
        return indexOf(item)
    }

    /**
     * Renaming goes to the full editor screen and not to the name dialog.
     */
    override fun renameItem(item: Waypoint) {
        openEditor(item)
    }

    /**
     * For example, a count of 3 picks the plural form for 3 and formats 3 into it.
     */
    override fun formatItemCount(itemCount: Int): String {
        return resources.getQuantityString(
            ResourceIdBlockC.waypoint_count,
            itemCount, itemCount
        )
    }

    override fun createActionModeCallback(): ActionMode.Callback? {
        return if (requestCode == 0) WaypointSelectionCallback() else ExtraActionCallback()
    }

    override fun queryItems(
        selection: String,
        selectionArgs: Array<String>,
        c: FolderListFragment.OnCompleteCallback?
    ) {
        // Shows the loading title while rows load on the IO dispatcher. The adapter, the callback
        // c and the final title are set only if the activity is still alive, so c is never called
        // for a dead activity.
        CoroutineScope(Dispatchers.Main).launch {

            folderTitleTV.setText(ResStrings.loading)

            val items = withContext(Dispatchers.IO) {
                loadItems(selection, selectionArgs)
            }
            val ctx = activity
            if (ctx != null && DeviceUtils.isActivityAlive(ctx)) {
                // Runs before the adapter reads location, so distances start from the newest fix.
                updateLocationInfo()

                adapter = WaypointListAdapter(ctx, inflater, items)
                    .apply {
                        setCurrentLocation(this@WaypointListFragment.location)
                        setItemClickListener(this@WaypointListFragment)
                    }
                listView.adapter = adapter

                // Each load replaces the adapter, so the current sortOrder has to be applied to
                // the new one.
                setSortOrder(adapter, sortOrder)
                c?.onDone()

                folderTitleTV.setText(folderTitleText)
            }
        }
    }

    override fun reload() {
        super.reload()
        // Re-applies the current sort order to whichever adapter is set after the base reload.
        setSortOrder(adapter, sortOrder)
    }

    /**
     * Action codes come from the name dialog, and 120 matches the options menu id used for adding
     * the current position.
     */
    override fun onNameEntered(actionCode: Int, name: String, itemIds: LongArray?, data: Bundle?) {
        when (actionCode) {
            // new waypoint at the current position
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                WaypointStore.createWaypoint(requireActivity(), name).also {
                    wpMan.saveWaypoint(it)
                }
                reload()
            }

            // rename
            201 -> {
                // Rename needs exactly one id, and null or multiple ids are ignored. A waypoint
                // the store cannot find is skipped, but the list still reloads.
                if (itemIds != null && itemIds.size == 1) {
                    wpMan.getWaypoint(itemIds[0])?.apply {
                        this.name = name
                        wpMan.updateAndNotify(this)
                    }
                    reload()
                }
            }
        }
    }

    override fun getChildren(id: Long): List<Waypoint> {
        return getChildItems(id)
    }

    /**
     * Changes parentId on each selected waypoint in memory, writes them all in one store call,
     * then reloads and refreshes the list.
     */
    override fun moveSelectedToFolder(toId: Long) {
        if (selectedItems.isEmpty()) return

        selectedItems.forEach {
            it.parentId = toId
        }
        wpMan.updateAll(selectedItems)

        reload()
        refreshList()
    }

    protected fun logSelectionCount(selectedWps: ArrayList<Waypoint>?) {
        selectedWps?.size
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on an OK result with this exact request code and a non-null intent. The ids to
        // delete come from the "sel.items" extra, and failures are logged and not rethrown.
        if (resultCode == Activity.RESULT_OK && reqCode == 16711715 && data != null) {

            try {
                val removeItems = data.getLongArrayExtra("sel.items")
                if (removeItems?.isNotEmpty() == true) {
                    removeItemsById(removeItems)
                }
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra comes from the hosting activity's intent, and requestCode stays 0 if there is
        // no intent.
        activity?.intent?.apply {
            requestCode = getIntExtra("req_code", 0)
        }

        wpMan = WaypointStore.getOrCreate(requireContext().applicationContext)


    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // All entries are in group 100, and picker mode changes only how they are shown, not which
        // entries exist.
        menu.add(
            100, 104,
            0, ResourceIdBlockE.new_waypoint
        )!!
            .setIcon(DrawableIds.ic_add)
            .setShowAsAction(if (isPickerMode) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(
            100, 105,
            0, ResourceIdBlockE.add_from_coordinates
        )!!
            .setIcon(DrawableIds.ic_coordinates)
            .setShowAsAction(if (isPickerMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(
            100,
            120,
            0,
            ResourceIdBlockE.add_current_position
        )!!.setIcon(DrawableIds.ic_my_location)
            .setShowAsAction(if (isPickerMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // sort order sub menu
        val subMenu = menu.addSubMenu(
            100,
            130,
            0, ResourceIdBlockE.sort_by
        )
        // In onOptionsItemSelected these map to sort orders 131→0 (name), 132→1 (date) and 133→2
        // (distance).
        subMenu.add(0, 131, 0, ResourceIdBlockE.name)
        subMenu.add(0, 132, 0, ResStrings.date)
        subMenu.add(0, 133, 0, ResourceIdBlockE.distance)
        subMenu.getItem().setIcon(DrawableIds.ic_sort)
        subMenu.item.setShowAsAction(
            if (isPickerMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM
        )

        menu.add(
            100, 108,
            0, ResourceIdBlockE.select_all
        )!!
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        listRoot = super.onCreateView(inflater, container, savedInstanceState)
        this.inflater = inflater

        // requestCode 1 allows choosing a single waypoint, and every other value allows several.
        listView.choiceMode =
            if (requestCode == 1) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_MULTIPLE

        return listRoot
    }

    override fun onFilterComplete(count: Int) {
        // A filter with no matches replaces the folder title, and any other count leaves the title
        // unchanged.
        if (count == 0) {
            folderTitleTV.text = getString(ResourceIdBlockE.no_match)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item: FolderItem? =
            if (adapter != null) adapter!!.getItem(position) as Waypoint? else null

        if (item != null) {
            // In single-choice mode a click on a non-selectable row is swallowed and never reaches
            // the base handler.
            if (!item.selectable && requestCode == 1) {
                return
            }
        }
        super.onItemClick(parent, view, position, id)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            105 -> {
                val i = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                activity?.startActivity(i, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
                return true
            }
            // The sort cases fall out of the when and return true at the end.
            132 -> setSortOrder(adapter, 1)
            133 -> setSortOrder(adapter, 2)
            131 -> setSortOrder(adapter, 0)
            104 -> {
                WizardLauncher.start(requireActivity())
                return true
            }
            // select all
            108 -> {
                // Checks every row and files each one by its selectable flag. For example, three
                // rows of which one is selectable give one entry in selectedFolders, two in
                // selectedItems and three checked rows.
                val cnt = listView.count

                var itm: FolderItem?
                for (i in 0..<cnt) {
                    itm = listView.getItemAtPosition(i) as Waypoint
                    if (itm.selectable) {
                        selectedFolders.add(itm)
                    } else {
                        selectedItems.add(itm)
                    }
                    listView.setItemChecked(i, true)
                }
                invalidateActionMode()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onPause() {
        super.onPause()
        // Paired with the new LocationTracker created in onResume.
        trackingHelper?.unbindService()
    }

    override fun onResume() {
        super.onResume()
        trackingHelper = LocationTracker(requireContext())

        // The flag lives in the companion, so whichever instance resumes first refreshes and
        // clears it for all of them.
        if (needsReload) {
            refreshList()
            needsReload = false
        }
    }

    /**
     * Open so subclasses can replace the editor, and the waypoint is passed by its id under
     * "wpId".
     */
    open fun openEditor(item: Waypoint) {
        Intent(activity, EditWaypointActivity::class.java)
            .apply {
                putExtra("wpId", item.id)
            }.run {
                startActivity(this)
            }
    }

    override fun getItemAt(position: Int): Waypoint? {
        return if (adapter != null) adapter!!.getItem(position) as Waypoint? else null
    }

    open fun indexOf(item: Waypoint): Int {
        return adapter?.indexOfId(item.id) ?: -1
    }

    override fun findItemsByIds(itemIDs: LongArray?): ArrayList<Waypoint>? {
        return wpMan.loadWaypoints(itemIDs)
    }

    /**
     * Uses the same ordering as loadItems but filters by parent folder, and runs on the caller's
     * thread with no dispatcher switch.
     */
    override fun getChildItems(folderId: Long): ArrayList<Waypoint> {
        return wpMan.queryWaypointRows(
            "parentId =?",
            arrayOf(folderId.toString()),
            "itemType DESC, name"
        )
    }

    /**
     * The base callback handles an action first, and only actions it does not handle reach
     * handleMenuItem.
     */
    inner class WaypointSelectionCallback() : SelectionActionCallback(
        ENABLED_ACTION_IDS,
        listOf(1, 6, 7, 10)
    ) {

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {

            if (super.onActionItemClicked(actionMode, item)) return true

            return handleMenuItem(actionMode, item)
        }

        private fun handleMenuItem(mode: ActionMode?, item: MenuItem): Boolean {

            // With an empty selection every action reports that it was not handled.
            if (selectedItems.isEmpty()) return false

            when (item.itemId) {
                0 -> {
                    // This callback is created only when requestCode is 0, and the branch checks
                    // that again before returning or showing the selection.
                    if (requestCode == 0) returnOrViewWaypoints(selectedItems)
                    return true
                }

                1 -> {
                    // Navigation, details, Google navigation and the MapAppContext action act only
                    // on the first selected waypoint.
                    removeFromTracking(selectedItems.first())
                    return true
                }

                4 -> {
                    exportSelection()
                    return true
                }

                5 -> {
                    showSelectionDialog()
                    return true
                }

                6 -> {
                    openDetailsView(selectedItems.first())
                    return true
                }

                7 -> {
                    showOnMap(selectedItems.first())
                    return true
                }

                14 -> {
                    val ctx = activity!!
                    MapAppContext(ctx).execute(selectedItems.first().id)
                    return true
                }

                // Only launches the confirmation, then leaves the when and reaches the final
                // return false.
                15 -> CoroutineScope(Dispatchers.Main).launch { deleteSelected(this@WaypointListFragment) }

                23 -> {
                    val frag = ItemPickerFragment()
                    frag.arguments =
                        Bundle().apply {
                            putInt("dbItemType", 0)
                            putLongArray("dbItemIDs", selectedItemIds.toLongArray())
                        }

                    DialogHelper.showDialog(
                        activity,
                        frag
                    )
                    return true
                }

                24 -> {
                    val frag = ItemPickerFragment()
                    frag.arguments =
                        Bundle().apply {
                            putBoolean("export_only", true)
                            putInt("dbItemType", 0)
                            putLongArray("dbItemIDs", selectedItemIds.toLongArray())
                        }

                    DialogHelper.showDialog(
                        activity,
                        frag
                    )
                    return true
                }

                // Opens the folder picker for the current selection, with select_folder as its
                // title.
                202 -> {
                    val title = getString(ResourceIdBlockE.select_folder)
                    showFolderPicker(selectedItems, title)
                    return true
                }

                // Opens the coordinates screen with the first waypoint's id so that its position
                // can be edited.
                9 -> {
                    val wp = selectedItems.first() as Waypoint
                    val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                    intent.putExtra("wp.id", wp.id)
                    startActivity(intent)
                    return true
                }

                10 -> {
                    val intent = Intent(activity, WaypointDetailsActivity::class.java).apply {
                        putExtra("wp.id", (selectedItems.first() as Waypoint).id)
                    }
                    startActivity(intent)
                    return true
                }

                11 -> {
                    logSelectionCount(selectedItems)
                    return true
                }

                // With two waypoints selected, a route is started from the first to the second in
                // selection order. With one waypoint and a known location, the route starts from
                // the current position labelled my_location. Any other case starts nothing but
                // still returns true.
                12 -> {
                    val act = activity
                    if (act == null) return true

                    if (selectedItems.size == 2) {
                        val p1 = selectedItems[0] as GeoPoint2
                        val p2 = selectedItems[1] as GeoPoint2
                        AppUtils.startRouteCalculation(act, p1, p2)
                    } else if (selectedItems.size == 1) {
                        val current = location
                        if (current != null) {
                            val p1 =
                                current.fromLocation(getString(ResStrings.my_location))
                            AppUtils.startRouteCalculation(act, p1, selectedItems[0] as GeoPoint2)
                        }
                    }
                    return true
                }

                else -> return false
            }
            return false
        }

        /**
         * Action id 0 is labelled as showing on the map when requestCode is 0 and as select
         * otherwise. Details appear only when the boolean resource allows them, and navigate-to
         * appears only when TrackingLauncher reports the tracking service idle.
         */
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            menu.add(
                0, 0, 0,
                if (requestCode == 0) ResourceIdBlockE.show_on_map else ResStrings.select
            )!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            if (resources.getBoolean(BoolIds.details_available)) {
                menu.add(
                    0,
                    10,
                    0,
                    ResStrings.details
                )!!
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            if (TrackingLauncher.isIdle(trackingHelper!!.service)) {
                menu.add(
                    0, 1, 0,
                    ResourceIdBlockE.navigate_to
                )!!
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(
                0, 202, 0,
                getString(ResourceIdBlockE.move_to) + "\u2026"
            )!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(
                0, 200, 0,
                ResStrings.export
            )!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            val subMenu = menu.addSubMenu(
                0, 8, 0,
                getString(ResourceIdBlockE.edit) + "\u2026"
            )
            subMenu.add(0, 201, 0, ResourceIdBlockE.edit)!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            subMenu.add(0, 9, 0, ResourceIdBlockE.edit_position)!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 4, 0, ResourceIdBlockE.export_to_file)!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 5, 0, ResourceIdBlockE.share)!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 6, 0, ResourceIdBlockE.open_in_app)!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 7, 0, ResourceIdBlockE.google_navigation)!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        /**
         * Enablement follows the selection size. For example, with two selected, ids 0, 4, 5, 11,
         * 12 and 15 are enabled and 9 and 10 are disabled. With one selected and no location, ids
         * 0, 4, 5, 9 and 10 are enabled.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)

            val size = selectedItems.size

            setMenuItemEnabled(menu, 0, size > 0)
            setMenuItemEnabled(menu, 5, size > 0)
            setMenuItemEnabled(menu, 4, size > 0)

            setMenuItemEnabled(menu, 9, size == 1)
            setMenuItemEnabled(menu, 15, size > 1)

            setMenuItemEnabled(menu, 11, size == 2)
            setMenuItemEnabled(
                menu,
                12,
                size == 2 || size == 1 && location != null
            )

            setMenuItemEnabled(menu, 10, size == 1)

            return true
        }
    }

    /**
     * Used whenever requestCode is non-zero, and offers a single select action with id 20. It
     * reports id 20 as handled only when something is selected and performs no other work.
     */
    inner class ExtraActionCallback : ActionModeCallback() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(
                0, 20, 0,
                ResStrings.select
            )!!
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedItems.isEmpty()) {
                return false
            }
            return item.itemId == 20
        }
    }

    companion object {

        /**
         * Passed to every WaypointSelectionCallback as its base callback's first argument.
         */
        private val ENABLED_ACTION_IDS = arrayListOf(1, 6, 7, 202)

        /**
         * Shared by all instances in the process, and set from outside through setReloadPending.
         */
        private var needsReload = false

        fun setReloadPending(reload: Boolean) {
            needsReload = reload
        }
    }

}
