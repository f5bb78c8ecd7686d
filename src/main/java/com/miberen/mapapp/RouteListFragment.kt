/*
 * Lists the routes stored in RouteDatabase inside the folder-list base, loads them through loader
 * 0, and handles actions on single routes and on multi-selections. queryItems and reloadRoutes
 * both restart the loader with a Bundle holding "wc" (where clause), "wa" (arguments) and "ob"
 * (order). onLoadFinished adds a distance to some routes, fills the adapter and reapplies the sort
 * order. The contextual action mode opens other activities, shows dialogs or exports. Dialog
 * callbacks write to the database, often on Dispatchers.IO, and then reload. routeMan is set in
 * onCreate, the adapter and loader manager in onActivityCreated, and the tracking helper is
 * rebuilt in each onResume and unbound in onPause.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.miberen.mapapp.ui.P2PRouteListAdapter
import com.miberen.mapapp.wizard.WizardLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import app.ui.ConfirmDialogFragment
import app.ui.EnterMultiTextDialog
import app.ui.NameInputDialog
import app.util.DialogHelper
import ui.FolderPickerDialog
import app.bulkdownload.RouteDatabase
import geo.FolderItem
import geo.RouteInfo
import app.route.RouteDialogs
import app.util.ErrorLog

/**
 * Fragment showing a list of routes.
 *
 */
open class RouteListFragment : FolderListFragment<RouteInfo>(R.string.routes), LoaderManager.LoaderCallbacks<ArrayList<RouteInfo>>,
    NameInputDialog.NameInputListener, EnterMultiTextDialog.EnterMultiTextListener, FolderPickerDialog.ChildrenProvider {

    /**
     * Obtained in onCreate. Every load, distance lookup and write goes through it, so it is set
     * before the adapter or loader exist.
     */
    internal lateinit var routeMan: RouteDatabase
    /**
     * Created in onActivityCreated. Position lookups, load results and sort changes all act on it.
     */
    private lateinit var adapter: P2PRouteListAdapter
    /**
     * Null until the first onResume, and rebuilt on every resume. onCreateActionMode dereferences
     * it with !!, so action mode must start after a resume.
     */
    private var trackingManager: LocationTracker? = null
    /**
     * Set by queryItems and called at the end of each onLoadFinished. reloadRoutes does not
     * replace it, so a reload started there calls the last stored listener again.
     */
    private var loadListener: OnCompleteCallback? = null

    private lateinit var loaderMan: LoaderManager
    /**
     * Orders loader results by descending id, newest first. The adapter is re-sorted with
     * setSortOrder after every load anyway.
     */
    private val loaderOrderBy = "_id DESC"

    /** Whether the tracking service is recording or following a route. */
    private val isTrackingActive: Boolean
        get() = trackingManager?.service?.let { !TrackingLauncher.isIdle(it) } ?: false

    /** Editing a route's name goes through the route dialog (name and description). */
    override fun renameItem(item: RouteInfo) {
        // Passes action code 1 to the route dialog instead of opening a separate name input.
        showItemActions(item)
    }

    override fun getItemAt(position: Int): RouteInfo {
        // Throws ClassCastException if the adapter ever holds an item that is not a RouteInfo.
        return adapter.getItem(position) as RouteInfo
    }

    override fun getPositionOf(item: RouteInfo): Int {
        // Matches by id, not by reference, so a freshly loaded copy of the same route still finds
        // its position.
        return adapter.indexOfId(item.id)
    }

    override fun getChildItems(folderId: Long): ArrayList<RouteInfo> {
        // Direct children of a folder, ordered by itemType descending and then by name.
        // getChildren reuses this for the folder picker.
        return routeMan.queryRoutes(
            "parentId =?", arrayOf(folderId.toString()),
            "itemType DESC, name", null
        )
    }

    /**
     * Route loading finished - update adapter and list.
     */
    override fun onLoadFinished(loader: Loader<ArrayList<RouteInfo>>, data: ArrayList<RouteInfo>?) {
        // Distances are added only when both a location and data exist. Only routes whose
        // selectable flag is false get a "length" property: the distance in meters from the
        // current location to the route's first point. A route with no first point is skipped by
        // continue.
        if (location != null && data != null) {
            // A single Location is reused for every route, and only its latitude and longitude are
            // overwritten each time.
            val p = Location("")
            for (route in data) {
                if (!route.selectable) {
                    val rp = routeMan.getFirstRoutePoint(route.id) ?: continue
                    p.latitude = rp.latitude
                    p.longitude = rp.longitude
                    route.setProperty("length", location!!.distanceTo(p))
                }
            }
            adapter.setLocation(location!!)
        }

        // The location info is updated before the items are replaced. Sorting is reapplied after
        // setItems because the loader returns rows in id-descending order. The folder title then
        // overwrites the label text that onResume set.
        updateLocationInfo()
        adapter.setItems(data)
        setSortOrder(adapter, sortOrder)
        tvLabelLocation.text = folderTitleText

        // The listener runs even when data is null.
        loadListener?.onDone()
    }

    override fun formatItemCount(quantity: Int): String {
        // quantity is passed twice: once to pick the plural form and once as the format argument,
        // so 3 selects the "other" form and shows "3".
        return resources.getQuantityString(R.plurals.routes, quantity, quantity)
    }

    override fun findItemsByIds(itemIDs: LongArray?): List<RouteInfo>? {
        // A null or empty id array yields null, not an empty list.
        if (itemIDs == null || itemIDs.isEmpty()) return null
        return routeMan.getRoutesByIds(itemIDs.toList())
    }

    override fun createActionModeCallback(): ActionMode.Callback {
        return RouteActionModeCallback()
    }

    /**
     * Restarting loader 0 drops the previous arguments and results. The keys match the ones
     * reloadRoutes uses and RouteLoader receives.
     */
    override fun queryItems(selection: String, selectionArgs: Array<String>, listener: OnCompleteCallback?) {
        loadListener = listener
        val loaderArgs = Bundle()
        loaderArgs.putString("wc", selection)
        loaderArgs.putStringArray("wa", selectionArgs)
        loaderArgs.putString("ob", loaderOrderBy)
        loaderMan.restartLoader(0, loaderArgs, this)
    }

    override fun reload() {
        super.reload()
        // The base reload does not keep the adapter's sort, so it is applied again here.
        setSortOrder(adapter, sortOrder)
    }

    override fun onNameEntered(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        when (actionCode) {
            // Action code 120: shows the entered name in a toast, creates a route with it and
            // reloads.
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                routeMan.createRoute(requireContext(), name)
                reload()
            }
            // Action code 201 renames only when exactly one id is given, and only the "name"
            // column is written.
            201 -> if (itemIds != null && itemIds.size == 1) {
                val values = ContentValues()
                values.put("name", name)
                routeMan.updateRouteValues(itemIds[0], values)
                reload()
            }
        }
    }

    override fun getChildren(folderId: Long): List<RouteInfo> {
        return getChildItems(folderId)
    }

    override fun onNamesEntered(actionCode: Int, values: Array<String>, extra: Bundle) {
        // Only action code 1 with at least one value is handled. If "ret.itemId" is missing,
        // Bundle.getLong returns 0.
        if (actionCode != 1 || values.isEmpty()) return

        val id = extra.getLong("ret.itemId")
        // UpdateRouteCoroutine runs on the IO dispatcher. The UI is reset on Main only when its
        // Boolean result is true.
        CoroutineScope(Dispatchers.Main).launch {
            val rc = withContext(Dispatchers.IO, UpdateRouteCoroutine(this@RouteListFragment, id, values))
            if (rc) {
                listView.clearChoices()
                reloadRoutes()
                finishActionMode()
                // Hides the soft keyboard left open by the multi-text dialog.
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

                Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun moveSelectedToFolder(folderId: Long) {
        // An empty selection returns before touching the database. Otherwise each item's parentId
        // is changed in memory and then all of them are written in one updateParentIds call.
        if (selectedItems.isEmpty()) return
        for (item in selectedItems) {
            item.parentId = folderId
        }
        routeMan.updateParentIds(selectedItems)
        reload()
        clearSelection()
    }

    /**
     * Called once the activity's onCreate is finished.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val act = activity ?: return
        // The adapter uses the activity's inflater, and this fragment receives its item clicks.
        // The LoaderManager is scoped to this fragment.
        adapter = P2PRouteListAdapter(act, act.layoutInflater)
        listView.adapter = adapter
        adapter.setItemClickListener(this)
        loaderMan = LoaderManager.getInstance(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // Deletes the ids currently selected. Any exception is logged and not rethrown.
            16711715 -> try {
                deleteRoutes(selectedItemIds.toLongArray())
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }
            // result of the copy route dialog
            2 -> if (intent != null) {
                // The checkbox state defaults to false. routeId comes from the pass-through bundle
                // that showRouteDialog stored under the same key, and this branch's request code 2
                // matches the target code set there.
                val hasActiveState = intent.getBooleanExtra("res.cb.state", false)
                if (intent.hasExtra("com.miberen.mapapp.ptbundle")) {
                    intent.getBundleExtra("com.miberen.mapapp.ptbundle")?.getLong("routeId")?.let {
                        CoroutineScope(Dispatchers.Main).launch {
                            // RouteFlagCoroutine runs on IO with the route id and the checkbox
                            // state, and the list is reset on Main afterwards.
                            withContext(Dispatchers.IO, RouteFlagCoroutine(this@RouteListFragment, it, hasActiveState))
                            clearChoicesAndReload()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Must run before onActivityCreated and any loader callback, because those use routeMan.
        routeMan = RouteDatabase.getDatabase(requireContext())
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<ArrayList<RouteInfo>> {
        // The argument Bundle is passed straight through, so its keys must be the ones queryItems
        // and reloadRoutes write.
        return RouteLoader(requireContext(), args)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Group 101: item 300 starts the wizard. Item 120 is not handled in onOptionsItemSelected
        // and falls through to the base class.
        menu.add(101, 300, 0, R.string.map_wizard_title)
            .setIcon(R.drawable.ic_action_wizard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(101, 120, 0, R.string.action_folder_add)
            .setIcon(R.drawable.ic_action_add_folder)
            .setShowAsAction(if (!isTrackingActive) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_NEVER)
        val menuSort = menu.addSubMenu(101, 130, 0, R.string.sort_order)
        // Ids 131, 132 and 133 map to sort orders 0, 1 and 2 in onOptionsItemSelected.
        menuSort.add(0, 131, 0, R.string.creation)
        menuSort.add(0, 132, 0, R.string.name)
        menuSort.add(0, 133, 0, R.string.action_select)
        val item = menuSort.item
        item.setIcon(R.drawable.ic_action_sort)
        item.setShowAsAction(if (!isTrackingActive) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onLoaderReset(loader: Loader<ArrayList<RouteInfo>>) {
        // Clears the list when the loader's data becomes invalid.
        adapter.setItems(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every id listed, including 301, which does nothing. Unlisted ids go to
        // the base class.
        when (item.itemId) {
            131 -> setSortOrder(adapter, 0)
            132 -> setSortOrder(adapter, 1)
            133 -> setSortOrder(adapter, 2)
            300 -> {
                val act = requireActivity()
                WizardLauncher.start(act)
            }
            301 -> {}
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the new LocationTracker created in onResume.
        trackingManager?.unbindService()
    }

    override fun onResume() {
        super.onResume()
        // Shows the no-GPS text until a load replaces it with the folder title.
        tvLabelLocation.setText(R.string.gps_without)
        trackingManager = LocationTracker(requireContext())
        // The shared flag is consumed once: the selection is cleared and the flag reset. No reload
        // is started here.
        if (reloadPending) {
            clearSelection()
            reloadPending = false
        }
    }

    /**
     * Shows the actions for the given item.
     *
     * @param item the clicked item.
     */
    fun showItemActions(item: RouteInfo) {
        RouteDialogs.showRouteDialog(this, item, 1)
    }

    /**
     * Contextual action bar menu callback.
     */
    private inner class RouteActionModeCallback : SelectionActionCallback(
        menuActionIds,
        listOf(2, 3, 201, 4, 5, 7, 12, 14)
    ) {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Item 1 (preview) is always present. Item 2 appears only while the tracking service
            // is idle.
            menu.add(
                0,
                1,
                0,
                R.string.ttMenuViewRoutePreview
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            if (TrackingLauncher.isIdle(trackingManager!!.service)) {
                menu.add(
                    0,
                    2,
                    0,
                    R.string.ttMenuViewRouteView
                ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            menu.add(
                0, 14, 0,
                R.string.track_route
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(
                0,
                202,
                0,
                "${getString(R.string.action_folder_move)}\u2026"
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // Edit submenu 3 holds name (201), track route (5) and route (4). onPrepareActionMode
            // enables or disables it.
            val subMenu = menu.addSubMenu(
                0, 3,
                0, StringHelper.getStringWithSuffix(activity, R.string.edit, "\u2026")
            )
            subMenu.add(0, 201, 0, R.string.edit_name)
            subMenu.add(0, 5, 0, R.string.edit_track_route)
            subMenu.add(0, 4, 0, R.string.edit_route)
            subMenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 7, 0, android.R.string.copy)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 17, 0, R.string.route_instructions)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(
                0, 200, 0,
                R.string.action_details
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(
                0, 11, 0,
                StringHelper.getStringWithSuffix(activity, R.string.EXPORT, "\u2026")
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(
                0,
                12,
                0,
                StringHelper.getStringWithSuffix(activity, R.string.export_route, "\u2026")
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        /**
         * Submenu 3 is enabled for exactly one selected id or exactly one selected folder. Items 5
         * and 4 need a single selected item whose selectable flag is false. Example: two routes
         * selected gives selSize 2, so both stay disabled.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)

            val selSize = selectedItemIds.size

            val menuItemMove = menu.findItem(3)
            menuItemMove?.isEnabled = selSize == 1 || selectedFolders.size == 1

            val singleSelection = selSize == 1 && selectedItems.size == 1 && !selectedItems[0].selectable
            menu.findItem(5)?.isEnabled = singleSelection
            menu.findItem(4)?.isEnabled = singleSelection
            return true
        }

        private fun handleActionItem(mode: ActionMode, item: MenuItem): Boolean {
            // No selection, or a null or empty id array, leaves the click unhandled.
            if (selectedItems.isEmpty()) return false
            val ids = FolderItem.toIdArray(selectedItems) ?: return false
            if (ids.isEmpty()) return false

            // Single-route actions use the first id even when several routes are selected.
            val firstId = ids.first()

            when (item.itemId) {
                1 -> {
                    openRouteViewer(ids)
                    return true
                }
                2 -> {
                    startTracking(firstId)
                    return true
                }
                4 -> {
                    openRouteEditor(firstId)
                    return true
                }
                5 -> {
                    openRoutePoints(firstId)
                    return true
                }
                7 -> {
                    showRouteDialog(firstId)
                    return true
                }
                14 -> {
                    openRouteDetails(firstId)
                    return true
                }
                17 -> {
                    val intent = Intent(activity, RouteInstructionsListFragmentActivity::class.java)
                    intent.putExtra("route_id", selectedItems[0].id)
                    startActivity(intent)
                    return true
                }
                202 -> {
                    // The picker gets folder contents through getChildren.
                    showFolderPicker(selectedItems, getString(R.string.select_folder))
                    return true
                }
                11 -> {
                    exportRoutes(ids)
                    return true
                }
                12 -> {
                    exportRoute(firstId)
                    return true
                }
                19 -> {
                    Toast.makeText(context, "Route Id: $firstId", Toast.LENGTH_LONG).show()
                    return true
                }
                20 -> {
                    val ctx = requireContext()
                    MapSettings.getSpecifics(ctx).runDebugAction()
                    return true
                }
                21 -> {
                    val route = selectedItems.first()
                    routeMan.debugRoute(route.id)
                    return true
                }
                else -> return false
            }
        }

        /**
         * A menu item was clicked!
         *
         * @return `true` if the action has been processed
         */
        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            // The base callback handles the click first, and only ids it leaves unhandled reach
            // handleActionItem.
            if (super.onActionItemClicked(actionMode, item)) return true
            return handleActionItem(actionMode, item)
        }
    }

    companion object {
        /**
         * Held in the companion object, so it is shared by every instance and outlives a recreated
         * fragment. Another component sets it through setReloadPendingFlag.
         */
        private var reloadPending = false
        /**
         * Passed to the base selection callback together with the second id list in
         * RouteActionModeCallback.
         */
        private val menuActionIds = listOf(2, 14, 3, 7, 11, 12, 202, 17)

        fun setReloadPendingFlag(value: Boolean) {
            reloadPending = value
        }
    }

    /**
     * Load the routes.
     */
    private fun reloadRoutes() {
        val args = Bundle()
        args.putString("ob", loaderOrderBy)
        // -1 means no folder filter, so all routes load. Example: folder 5 gives wc "parentId=?"
        // with wa ["5"].
        if (currentFolderId != -1L) {
            args.putString("wc", "parentId=?")
            args.putStringArray("wa", arrayOf(currentFolderId.toString()))
        }
        loaderMan.restartLoader(0, args, this)
    }

    private fun clearChoicesAndReload() {
        // Order: clear checked rows, restart the loader, then close action mode.
        listView.clearChoices()
        reloadRoutes()
        finishActionMode()
    }

    private fun deleteRoutes(routeIds: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            // Deletion runs on IO. The fragment may have been detached meanwhile, so the UI update
            // is skipped unless it is still added and has a view.
            withContext(Dispatchers.IO, SaveRouteIdsCoroutine(this@RouteListFragment, routeIds))
            if (!isAdded || view == null) return@launch
            clearChoicesAndReload()
            Toast.makeText(activity, R.string.deleted, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Show the route dialog.
     *
     * @param routeId the route's ID.
     */
    private fun showRouteDialog(routeId: Long) {
        // getRoute may return null, in which case the message is formatted with an empty name.
        val currRoute = routeMan.getRoute(routeId)

        val tmp = ConfirmDialogFragment()
        val bundle = Bundle()
        // Action 2 together with target request code 2 routes the dialog result to branch 2 of
        // onActivityResult.
        bundle.putInt("action", 2)
        bundle.putString("msg", getString(R.string.copy_route_msg, currRoute?.name ?: ""))
        bundle.putString("bt.pos.txt", getString(android.R.string.copy))
        bundle.putString("cb.text", getString(R.string.copy_route_option))

        val ptBundle = Bundle()
        ptBundle.putLong("routeId", routeId)
        bundle.putBundle("com.miberen.mapapp.ptbundle", ptBundle)

        tmp.arguments = bundle
        tmp.setTargetFragment(this, 2)
        DialogHelper.showDialog(this, tmp)
    }

    private fun openRouteEditor(routeId: Long) {
        val intent = Intent(activity, MapSettings.getSpecifics(context).getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        // Assigning flags replaces any others. With SINGLE_TOP, an instance already on top
        // receives the intent through onNewIntent.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // This value selects edit mode. openRouteViewer sends the same key with the view value.
        intent.putExtra("com.miberen.view.what", "com.miberen.edit.route")
        intent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(intent)
    }

    private fun openRoutePoints(routeId: Long) {
        val intent = Intent(activity, P2PRoutePointListActivity::class.java)
        intent.putExtra("route_id", routeId)
        startActivity(intent)
    }


    /**
     * Export one or more routes.
     *
     * @param routeIDs the route IDs.
     */
    private fun exportRoutes(routeIDs: LongArray) {
        // The spread operator passes the id array as varargs.
        RouteDialogs.exportRoutes(requireActivity(), *routeIDs)
    }

    private fun exportRoute(routeId: Long) {
        RouteDialogs.exportRoute(requireActivity(), routeId)
    }

    private fun openRouteDetails(routeId: Long) {
        val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
        intent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(intent)
    }

    /**
     * Start the route view activity
     *
     * @param routeIDs the route IDs.
     */
    private fun openRouteViewer(routeIDs: LongArray) {
        if (isTrackingActive) {
            activity
        }

        // Same target and flags as the editor, but with every given id and the view value.
        val intent = Intent(activity, MapSettings.getSpecifics(context).getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        intent.putExtra("routeIds", routeIDs)
        startActivity(intent)
    }

    /**
     * Start tracking of the route with the given ID.
     */
    private fun startTracking(routeId: Long) {
        // Does nothing without a tracker or bound service. When tracking starts, it opens the
        // viewer for this route, then removes this fragment if tracking is active or otherwise
        // finishes the activity.
        trackingManager?.service?.let { tracker ->
            TrackingLauncher.startRouteById(
                requireActivity(),
                tracker,
                false,
                routeId
            ) { result ->
                if (result.started) {
                    openRouteViewer(longArrayOf(routeId))
                    if (isTrackingActive) {
                        DialogHelper.removeFragment(this)
                    } else {
                        activity?.finish()
                    }
                }
            }
        }
    }
}
