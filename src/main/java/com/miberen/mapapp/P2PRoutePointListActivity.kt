/*
 * Shows the points of a stored route in a reorderable list and lets the user add, remove, rename,
 * move and reverse them, with undo and redo. onCreate loads the route and its points from
 * RouteDatabase, numbers each point through an "rp.pos" tag and hands the point list to
 * RoutePointAdapter. Every edit is wrapped in a MapAction subclass and run through the UndoStack;
 * it changes the adapter or the point list, redraws the list and, when the length can change,
 * restarts the background length calculation. UndoStack history changes drive exit confirmation
 * and the undo/redo menu items, and a confirmed exit writes the edited points back to the
 * database.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.collections.CollectionUtils
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.ui.TouchInterceptor
import common.CommonStrings
import app.bulkdownload.RouteDatabase
import app.bulkdownload.WaypointStore
import app.ui.NameInputDialog
import geo.GeoPoint
import geo.RouteInfo
import app.util.DialogHelper
import app.util.GeoUtils
import app.util.MapAction
import app.util.ScreenUtils
import app.util.UndoStack
import app.util.UnitFormatter

/**
 * List for route points with the option to manage them.
 */
@SuppressLint("NewApi")
class P2PRoutePointListActivity : BaseMapActivity2(), UndoStack.ChangeListener,
    NameInputDialog.NameInputListener {

    /**
     * Cast to TouchInterceptor in onCreate, so the layout's android.R.id.list view must be that
     * type or the cast throws.
     */
    private lateinit var listView: ListView
    /**
     * Null when no "route_id" extra was given. RoutePointAdapter is built on this same list, so
     * adapter edits and direct edits (MovePointOp) act on one list.
     */
    private var routePoints: ArrayList<GeoPoint>? = null
    private var route: RouteInfo? = null
    private var adapter: RoutePointAdapter? = null
    /**
     * Only the most recently started task is kept; startRouteLengthTask cancels it before
     * replacing it.
     */
    private var routeLengthTask: RouteLengthTask? = null
    private lateinit var routeLengthView: TextView

    private lateinit var undoManager: UndoStack

    /**
     * Holds the point chosen for renaming while the name dialog is open, because onNameInput only
     * receives the typed name and the action code.
     */
    private var selectedPoint: GeoPoint? = null

    /**
     * Drop-listener for the TouchInterceptor.
     */
    private val dropListener = TouchInterceptor.DropListener { from, to -> onPointMoved(from, to) }

    /**
     * Remove-listener for the TouchInterceptor.
     */
    private val removeListener =
        TouchInterceptor.RemoveListener { which -> onPointRemoved(which) }

    /**
     * Undo/redo action base class for route point operations
     */
    private abstract inner class BaseRoutePointOp(
        protected val point: GeoPoint?
    ) : MapAction() {

        /**
         * Used on its own by operations that keep the set and order of points, so the route length
         * stays valid.
         */
        protected fun notifyAdapter() {
            adapter?.notifyDataSetChanged()
        }

        /**
         * Used whenever points are added, removed or moved, since the route length then changes
         * and must be recalculated.
         */
        protected fun notifyAndRefresh() {
            notifyAdapter()
            startRouteLengthTask()
        }
    }

    /**
     * Undo/redo: add a point
     */
    private inner class AddPointOp(gp: GeoPoint) : BaseRoutePointOp(gp) {
        /**
         * ArrayAdapter.add appends, so a new point always goes to the end of the route.
         */
        override fun execute() {
            adapter?.add(point)
            notifyAndRefresh()
        }

        override fun undo() {
            adapter?.remove(point)
            notifyAndRefresh()
        }

        override val description: String get() {
            return getString(StringIds.addPoint)
        }
    }

    /**
     * Undo/redo: remove a point
     */
    private inner class RemovePointOp(gp: GeoPoint) : BaseRoutePointOp(gp) {
        /**
         * Index the point had before removal, captured in execute so undo can put it back in the
         * same slot; -1 means it was not found and both directions do nothing.
         */
        private var position: Int = 0

        /**
         * Example: removing C from [A,B,C,D] stores position 2; undo inserts C at index 2 and
         * restores [A,B,C,D].
         */
        override fun execute() {
            position = adapter?.getPosition(point) ?: -1
            if (position != -1) {
                adapter?.remove(point)
                notifyAndRefresh()
            }
        }

        override fun undo() {
            if (position != -1) {
                adapter?.insert(point, position)
                notifyAndRefresh()
            }
        }

        override val description: String get() {
            return getString(CommonStrings.remove)
        }
    }

    /**
     * Undo/redo: rename a point
     */
    private inner class RenamePointOp(gp: GeoPoint, private val newName: String) :
        BaseRoutePointOp(gp) {
        /**
         * Captured when the operation is built, before execute overwrites the label, so undo can
         * restore it.
         */
        private val oldName: String? = gp.getTag("label")

        override fun execute() {
            point?.putTag("label", newName)
            notifyAdapter()
        }

        override fun undo() {
            // A point that had no label gets an empty string rather than its previous missing tag.
            point?.putTag("label", oldName ?: "")
            notifyAdapter()
        }

        override val description: String get() {
            return getString(StringIds.rename)
        }
    }

    /**
     * Undo/redo: reverse the order of the route points.
     */
    private inner class ReorderOp : BaseRoutePointOp(null) {
        /**
         * Items are copied out first because clear() empties the adapter. Reversal does not change
         * the route length, so only the list is redrawn.
         */
        override fun execute() {
            val list = ArrayList<GeoPoint>()
            val c = adapter?.count ?: 0
            for (i in 0 until c) {
                adapter?.getItem(i)?.let { list.add(it) }
            }
            adapter!!.clear()
            CollectionUtils.reverse(list)
            for (i in list.indices) {
                adapter!!.insert(list[i], i)
            }
            notifyAdapter()
        }

        /**
         * Reversing twice restores the original order, so undo reuses execute.
         */
        override fun undo() = execute()

        override val description: String get() {
            return getString(StringIds.reorder)
        }
    }

    /**
     * Undo/redo: move a point within the route.
     */
    private inner class MovePointOp(
        private val fromIndex: Int,
        private val toIndex: Int
    ) : BaseRoutePointOp(null) {
        /**
         * Example: fromIndex 1, toIndex 3 on [A,B,C,D] removes B giving [A,C,D], then inserts at 3
         * giving [A,C,D,B]; undo removes index 3 and inserts at 1, restoring [A,B,C,D].
         */
        override fun execute() {
            val p = routePoints!!.removeAt(fromIndex)
            routePoints!!.add(toIndex, p)
            notifyAndRefresh()
        }

        override fun undo() {
            val p = routePoints!!.removeAt(toIndex)
            routePoints!!.add(fromIndex, p)
            notifyAndRefresh()
        }

        override val description: String get() {
            return getString(StringIds.move)
        }
    }

    /**
     * Undo/redo: composite operation for batch modifications
     */
    private inner class CompositeOp : BaseRoutePointOp(null) {
        /**
         * Child operations in the order they were added; all run as one undo step.
         */
        private val ops = ArrayList<MapAction>()

        override fun execute() {
            for (op in ops) {
                op.execute()
            }
            notifyAndRefresh()
        }

        override fun undo() {
            // Children are undone last-first so each sees the state it left after execute,
            // mirroring the forward order.
            for (i in ops.indices.reversed()) {
                ops[i].undo()
            }
            notifyAndRefresh()
        }

        fun add(op: MapAction) {
            ops.add(op)
        }

        val isEmpty: Boolean
            get() = ops.isEmpty()
    }

    /**
     * Rename a route point.
     */
    private fun renamePoint(gPoint: GeoPoint, newName: String) {
        undoManager.execute(RenamePointOp(gPoint, newName))
    }

    /**
     * Task to recompute the route length
     */
    private inner class RouteLengthTask : AsyncTask<Void, Void, Double?>() {
        /**
         * Set at the start of the background work and cleared after posting, so
         * startRouteLengthTask only cancels a task that has actually begun.
         */
        private var running = false

        /**
         * Copy of the point list taken on the UI thread when the task is built, so the background
         * calculation does not read the list while edits change it.
         */
        private val points: ArrayList<GeoPoint>? = routePoints?.let { ArrayList(it) }

        override fun doInBackground(vararg params: Void?): Double? {
            running = true
            return GeoUtils.calculateRouteLength(points)
        }

        override fun onPostExecute(result: Double?) {
            // A cancelled task does not write its result, so an older calculation cannot overwrite
            // the label after a newer one was started.
            if (!isCancelled) {
                routeLengthView.text = getString(
                    StringIds.routeLengthFormat,
                    UnitFormatter.formatDistance(result!!, null).format(applicationContext)
                )
            }
            running = false
        }

        fun isRunning(): Boolean {
            return running
        }
    }

    /**
     * Adapter to fill the list view with the route points.
     */
    private inner class RoutePointAdapter(
        ctx: Context,
        private val layoutResId: Int,
        routePoints: List<GeoPoint>
    ) : ArrayAdapter<GeoPoint>(ctx, -1, routePoints) {

        private val inflater: LayoutInflater = LayoutInflater.from(ctx)
        private val formatter: CoordProvider = CoordFormatter.createFormatter(ctx)

        inner class ViewHolder {
            lateinit var posView: TextView
            lateinit var labelView: TextView
            lateinit var latLonView: TextView
        }

        /**
         * The ArrayAdapter resource id is -1 because this method inflates layoutResId itself.
         * Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only once
         * per inflated row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val retView: View
            val holder: ViewHolder

            if (convertView == null) {
                retView = inflater.inflate(layoutResId, parent, false)
                holder = ViewHolder()
                holder.posView = retView.findViewById(ResourceIds.pos)
                holder.labelView = retView.findViewById(ResourceIds.label)
                holder.latLonView = retView.findViewById(ResourceIds.latLon)
                retView.tag = holder
            } else {
                retView = convertView
                holder = retView.tag as ViewHolder
            }

            val item = getItem(position)!!
            holder.posView.text = getPositionLabel(item)
            holder.labelView.text = getDisplayLabel(item)
            holder.latLonView.text = formatter.formatPoint(item)

            return retView
        }
    }

    /**
     * Get the display label from a route point or its position tag
     */
    private fun getDisplayLabel(gPoint: GeoPoint): String {
        // Falls back to the position number when the point has no "label" tag.
        return gPoint.getTag("label") ?: getPositionLabel(gPoint)
    }

    /**
     * Get the position label from a route point
     */
    private fun getPositionLabel(gPoint: GeoPoint): String {
        // "rp.pos" is set once when points are loaded or added, so a point keeps its number after
        // it is moved or the route is reversed; "--" appears only for untagged points.
        return gPoint.getTag("rp.pos") ?: "--"
    }

    /**
     * Handler for moving a route point to another place in the list.
     */
    private fun onPointMoved(from: Int, to: Int) {
        // Dropping an item onto its own slot would create an empty undo step, so it is ignored.
        if (from == to) return
        undoManager.execute(MovePointOp(from, to))
    }

    /**
     * Handler for when a point get removed.
     */
    private fun onPointRemoved(which: Int) {
        Toast.makeText(this, "Remove element $which", Toast.LENGTH_SHORT).show()
    }

    /**
     * Onclick listener for route-points.
     */
    private fun onItemClicked(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Any tap on a row opens the same context menu as a long press, offering rename and
        // possibly remove.
        openContextMenu(view)
    }

    /**
     * Each call discards a running calculation and starts a fresh one over the current
     * routePoints.
     */
    private fun startRouteLengthTask() {
        if (routeLengthTask != null && routeLengthTask!!.isRunning()) {
            routeLengthTask!!.cancel(true)
        }
        routeLengthTask = RouteLengthTask().apply {
            execute()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The orientation stays locked until onPause releases it.
        ScreenUtils.setOrientationLock(this, true)

        setContentView(LayoutIds.routePointList)

        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdge2.applyInsets(rootView)
        }

        listView = findViewById(android.R.id.list)

        val routeNameView = findViewById<TextView>(ResourceIds.routeName)
        routeLengthView = findViewById(ResourceIds.routeLength)

        // Without a valid "route_id" nothing is loaded: routePoints, route and adapter stay null
        // and the empty view is shown.
        val routeId = intent.getLongExtra("route_id", -1L)
        if (routeId != -1L) {
            val db = RouteDatabase.getInstance(this)
            route = db.getRoute(routeId)
            if (route?.name != null) {
                routeNameView.text = route!!.name
            }
            routePoints = db.getRoutePoints(routeId)
            // Positions are 1-based: the first point is tagged "1".
            for ((i, rp) in routePoints!!.withIndex()) {
                rp.putTag("rp.pos", (i + 1).toString())
            }
            val layout: Int = LayoutIds.listItemLayout
            adapter = RoutePointAdapter(this, layout, routePoints!!)
            listView.adapter = adapter
            startRouteLengthTask()
        }

        listView.emptyView = findViewById(ResourceIds.empty)
        listView.cacheColorHint = 0

        (listView as TouchInterceptor).setDropListener(dropListener)
        (listView as TouchInterceptor).setRemoveListener(removeListener)
        listView.divider = null
        listView.setSelector(android.R.drawable.list_selector_background)
        registerForContextMenu(listView)

        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                onItemClicked(parent, view, position, id)
            }

        // Created last, after the list and adapter, and registered as listener so every history
        // change reaches onHistoryChanged.
        undoManager = UndoStack(
            getString(StringIds.undoLabel),
            getString(StringIds.redoLabel)
        )
        undoManager.setListener(this)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)

        menu.add(0, 1, 0, StringIds.rename)

        // Remove is offered only with more than two points, so a route always keeps at least two.
        if (adapter?.count!! > 2) {
            menu.add(0, 0, 0, CommonStrings.remove)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Undo and redo use item ids 2 and 3, which onPrepareOptionsMenu looks up to update their
        // state and labels.
        menu.add(1, 2, Menu.NONE, StringIds.undoLabel)
            .setIcon(DrawableIds.iconUndo)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(1, 3, Menu.NONE, StringIds.redoLabel)
            .setIcon(DrawableIds.iconRedo)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(0, 0, 0, StringIds.addPoint)
            .setIcon(DrawableIds.iconAdd)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, 4, 0, StringIds.reorder)
            .setIcon(DrawableIds.iconReorder)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            0 -> { // add a new route point
                // Opens the list activity chosen by MapSettings with request code 0;
                // onActivityResult handles the waypoints picked there.
                val intent = Intent(this, MapSettings.getSpecifics(this).getWaypointListClass(this))
                intent.putExtra("req_code", 2)
                startActivityForResult(intent, 0)
                return true
            }
            2 -> {
                undoManager.undo()
                return true
            }
            3 -> {
                undoManager.redo()
                return true
            }
            4 -> { // reverse the order of the route points
                undoManager.execute(ReorderOp())
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // The context menu was registered on the list view, so menuInfo carries the adapter
        // position of the pressed row.
        val menuInfo = item.menuInfo as AdapterView.AdapterContextMenuInfo
        val clickedItem = adapter?.getItem(menuInfo.position)

        return when (item.itemId) {
            0 -> { // remove
                undoManager.execute(RemovePointOp(clickedItem!!))
                true
            }
            1 -> { // rename
                selectedPoint = clickedItem
                val frag = NameInputDialog()
                val args = Bundle()
                args.putString("name.sug", getDisplayLabel(selectedPoint!!))
                args.putString("title", getString(StringIds.rename))
                // Action code 169 comes back in onNameInput, which renames only for this code.
                args.putInt("action", 169)
                frag.arguments = args
                DialogHelper.showDialog(this, frag)
                true
            }
            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Item 1609, when present, is enabled only while there are edits to confirm; undo/redo are
        // enabled and relabeled from the UndoStack on every menu refresh.
        menu.findItem(1609)?.isEnabled = exitConfirmEnabled
        menu.findItem(2)?.apply {
            isEnabled = undoManager.canUndo
            title = undoManager.undoLabel
        }
        menu.findItem(3)?.apply {
            isEnabled = undoManager.canRedo
            title = undoManager.redoLabel
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // Numbering continues after the existing points: with 3 points the first added
            // waypoint is tagged "4".
            var index = routePoints!!.size + 1
            val store = WaypointStore.getInstance(this)

            data?.getLongArrayExtra("wps_ids")?.apply {
                if (isNotEmpty()) {
                    val wps = store.loadWaypoints(this)
                    val composite = CompositeOp()
                    // Each waypoint's point gets the waypoint name as label and the next position
                    // number, and all additions form one CompositeOp, so a single undo removes the
                    // whole batch.
                    for (wp in wps!!) {
                        val gp = wp.point.apply {
                            putTag("label", wp.name)
                            putTag("rp.pos", index++.toString())
                        }
                        composite.add(AddPointOp(gp))
                    }
                    if (!composite.isEmpty) {
                        undoManager.execute(composite)
                    }
                }
            }
        }
    }

    override fun onExitConfirmed() {
        val db = RouteDatabase.getInstance(this)
        // Saves the current in-memory point list, including all unmade-undo edits, over the stored
        // route.
        db.updateRoute(route!!, routePoints!!)
        Toast.makeText(this, StringIds.routeSaved, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onHistoryChanged() {
        // Exit confirmation is enabled only while the UndoStack has history; the menu is rebuilt
        // so the undo/redo items reflect the new state.
        exitConfirmEnabled = undoManager.hasHistory
        invalidateOptionsMenu()
    }

    override fun onNameEntered(actionCode: Int, result: String, selectedPoints: LongArray?, extra: Bundle?) {
        if (actionCode == 169) { // rename
            // Does nothing if no point was selected through the context menu.
            selectedPoint?.apply { renamePoint(this, result) }
        }
    }

    override fun onPause() {
        // Releases the orientation lock set in onCreate before the activity leaves the foreground.
        ScreenUtils.setOrientationLock(this, false)
        super.onPause()
    }
}
