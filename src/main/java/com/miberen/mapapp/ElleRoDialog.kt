/*
 * Shows the layer list of one map view in an alert dialog and applies the user's picks through a
 * MapController taken from the target fragment or the host activity. createListView builds the
 * expandable list and wires the adapter and the child-click handler. It must run before group
 * expansion and syncCheckedState, since both rely on the adapter and callback it sets. Checked
 * rows are worked out from the controller's state by counting flat list positions over expanded
 * groups only, so every expand or collapse clears them and recomputes them. Collapsed groups and
 * the scroll position are saved to the activity's preferences in onPause and restored the next
 * time the dialog is created.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.widget.ExpandableListView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.bulkdownload.LayerDatabase
import app.overlay.MapOverlay
import app.util.PreferenceHelper

/**
 * Dialog to let the user toggle layers.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class ElleRoDialog : DialogFragment() {

    /**
     * Which map view the dialog acts on. It is read from the "mapview_id" argument in onCreate,
     * defaults to 0 and is passed to every controller call.
     */
    private var mapViewId: Int = 0
    /**
     * When false, the clear and manage buttons are left out and only the negative button remains.
     */
    private var showManageAndClear: Boolean = true
    /**
     * Assigned in onCreateDialog. onPause and the group listeners read it, so they must not run
     * before the dialog is created.
     */
    protected lateinit var listview: ExpandableListView
    /**
     * Stays null when the controller has no map view or overlay manager for mapViewId; the row
     * lookups then return -1.
     */
    private var adapter: ExpandableLayersListAdapter2? = null

    /*
    * The result will be sent trough this callback interface
    */
    private var callback: MapController? = null

    /**
     * Hook for subclasses to supply a different adapter. It is called once per list creation with
     * the map view and overlay manager already resolved.
     */
    protected open fun createAdapter(
        ctx: Context,
        mapView: MapView,
        overlayManager: MapOverlayManager,
        inflater: LayoutInflater
    ): ExpandableLayersListAdapter2 {
        return ExpandableLayersListAdapter2(ctx, mapView, overlayManager, inflater)
    }

    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        val lv = inflater.inflate(ResourceIdBlockA.elleRoList, null) as ExpandableListView
        lv.setItemsCanFocus(false)
        // Multiple choice lets the base layer, the tiled overlay and each visible overlay be
        // checked at the same time.
        lv.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        // now get the mapController from the target fragment or the parent activity
        val parent: MapController = if (targetFragment != null && targetFragment is MapController) {
            targetFragment as MapController
        } else {
            // The cast throws a ClassCastException when neither the target fragment nor the
            // activity implements MapController.
            activity as MapController
        }

        this.callback = parent
        // Without a map view or overlay manager, the list is returned with no adapter and no click
        // handling.
        val h = parent.getMapView(mapViewId) ?: return lv
        val j = parent.getOverlayManager(mapViewId) ?: return lv

        adapter = createAdapter(requireContext(), h, j, inflater)
        lv.setAdapter(adapter)

        // p2 and p3 are the group and child positions passed to getChild. The return value tells
        // the list whether the click was consumed.
        lv.setOnChildClickListener { _, _, p2, p3, _ ->
            val layerAdapter = adapter
            if (layerAdapter != null) {
                val item = layerAdapter.getChild(p2, p3)
                if (item != null) {
                    var overlayChanged = false


                    // A base-layer record that is already active is ignored and nothing else
                    // happens. Another base layer replaces the active one. A record flagged as an
                    // overlay removes the overlay. Both of these changes close the dialog after a
                    // delay.
                    if (item is LayerDatabase.LayerRecord) {
                        if (!item.overlay) {
                            // select item if it wasn't clicked on the currently active layer, otherwise there'd be no push needed
                            if (item.id == callback!!.getLayerIdAt(mapViewId)) {
                                // return false to indicate nothing has to be processed
                                return@setOnChildClickListener false
                            } else {

                                callback?.setBaseLayer(item, mapViewId)
                            }
                        } else {
                            // the layer is currently an an overlay list -> remove it
                            callback?.removeOverlay(mapViewId)
                        }
                        dismissDelayed()
                    } else if (item is MapOverlay) {
                        val overlayManager = callback?.getOverlayManager(mapViewId)
                        if (overlayManager != null) {
                            overlayChanged = overlayManager.setOverlayEnabled(item, !item.isVisible)
                        }
                        lv.setItemChecked(findOverlayRow(item, scratchPos), item.isVisible)
                        if (overlayChanged) {
                            dismissDelayed()
                        }
                    }
                    // Any non-null child counts as consumed, even one that is neither a layer
                    // record nor an overlay.
                    return@setOnChildClickListener true
                }
            }

            return@setOnChildClickListener false
        }

        return lv
    }

    /**
     * Two-slot output buffer shared by findLayerRow and findOverlayRow: slot 0 gets the group
     * index and slot 1 the flat row. Each result must be read before the next lookup overwrites
     * it.
     */
    private val scratchPos = IntArray(2)

    /**
     * Clears all currently checked items in this list view.
     */
    private fun clearCheckedItems() {
        val checked: SparseBooleanArray = listview.checkedItemPositions
        val l = checked.size()
        for (idx in 0 until l) {
            val pos: Int = checked.keyAt(idx)
            if (checked.get(pos)) {
                listview.setItemChecked(pos, false)
            }
        }
    }

    private fun dismissDelayed() {
        // Runs on the list view's message queue after 300 ms. If the fragment has been detached by
        // then, dismiss is skipped.
        listview.postDelayed({ if (isDetached) return@postDelayed else dismiss() }, 300L)
    }

    /**
     * Maps a layer id to its flat list position, counting one row per group header and one per
     * child of expanded groups only. It returns -1 when the id is absent, the adapter is null or
     * the group is collapsed. Example: groups of 3 (expanded), 2 (collapsed) and 4 (expanded) give
     * rows 0 header, 1-3, 4, 5 header, 6-9, so child 1 of group 2 returns 7.
     */
    private fun findLayerRow(layerId: Long, reuse: IntArray?): Int {
        val layerAdapter = adapter
        if (layerAdapter != null) {
            val childItems: List<List<*>?>? = layerAdapter.getChildLists().map { it.toList() }
            if (childItems != null) {
                var row = 0
                for (idx in childItems.indices) {
                    val groupSize = childItems[idx]!!.size
                    // Steps past the group header, so row now points at the group's first child.
                    row++
                    if (listview.isGroupExpanded(idx)) {
                        for (childIdx in 0 until groupSize) {
                            val item = childItems[idx]!![childIdx]
                            if (item is LayerDatabase.LayerRecord) {
                                if (item.id == layerId) {
                                    if (reuse != null) {
                                        reuse[0] = idx
                                        reuse[1] = row
                                    }
                                    return row
                                }
                            }
                            row++
                        }
                    }
                }
            }
        }

        return -1
    }

    /**
     * Uses the same flat-row counting as findLayerRow, but matches overlays by equality instead of
     * by layer id.
     */
    private fun findOverlayRow(overlay: MapOverlay?, reuse: IntArray?): Int {
        val ret = -1
        val layerAdapter = adapter
        if (layerAdapter != null) {
            val childItems: List<List<*>?>? = layerAdapter.getChildLists().map { it.toList() }
            if (childItems != null) {
                var row = 0
                for (idx in childItems.indices) {
                    val groupSize = childItems[idx]!!.size
                    row++
                    if (listview.isGroupExpanded(idx)) {
                        for (childIdx in 0 until groupSize) {
                            val item = childItems[idx]!![childIdx]
                            if (item is MapOverlay) {
                                if (overlay == item) {
                                    if (reuse != null) {
                                        reuse[0] = idx
                                        reuse[1] = row
                                    }
                                    return row
                                }
                            }
                            row++
                        }
                    }
                }
            }
        }

        return ret
    }

    /**
     * Uses the host activity's own private preferences, so the saved groups and scroll position
     * are shared by every instance of this dialog in that activity.
     */
    private val prefs: SharedPreferences
        get() = requireActivity().getPreferences(Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = this.arguments
        // Missing arguments keep the defaults: map view 0 and the buttons shown.
        if (args != null) {
            mapViewId = args.getInt("mapview_id", 0)
            showManageAndClear = args.getBoolean("show.manage_and_clear.bt", true)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val inflater = layoutInflater

        // Must come first, because it sets callback and adapter, which the group expansion and
        // syncCheckedState below depend on.
        listview = createListView(inflater)

        val builder = AlertDialog.Builder(ctx)
        builder.setView(listview)
        if (showManageAndClear) {

            builder.setPositiveButton(ResourceIdBlockE.clearLabel) { _, _ ->
                callback?.removeOverlay(mapViewId)
                dismiss()
            }

            builder.setNeutralButton(ResourceIdBlockE.manageLabel) { _, _ ->
                callback?.manageLayers(mapViewId)
                dismiss()
            }
        }

        // A null listener still closes the dialog, since AlertDialog buttons dismiss by default.
        builder.setNegativeButton(ResourceIdBlockE.cancelLabel, null)

        // don't let all groups expand, just restore groups collapsed earlier (on onPause())
        val prefs = prefs
        val collapsedGroupPositions = PreferenceHelper.getIntSet(prefs, PREF_KEY_COLLAPSED_GROUPS)
        val groupCount = adapter?.groupCount ?: 0
        // Groups not recorded as collapsed are expanded, so an empty saved set expands all of
        // them. The saved values are group positions, not group identities.
        for (idx in 0 until groupCount) {
            if (!collapsedGroupPositions.contains(idx)) listview.expandGroup(idx)
        }

        // Runs after expansion because the row lookups only see children of expanded groups.
        syncCheckedState()
        // reinstate the last scroll position within the list view
        listview.setSelectionFromTop(prefs.getInt(PREF_KEY_LIST_POS, 0), 0)
        // The listeners are attached after the initial expandGroup calls, so those calls do not
        // trigger clearing and resyncing.
        setGroupListeners(listview)

        return builder.create()
    }

    override fun onPause() {
        // Saves state each time the fragment pauses. listview must already exist, which holds once
        // onCreateDialog has run.
        val editor = prefs.edit()
        // persist collapsed groups
        val groupCount = adapter?.groupCount ?: 0
        val collapsedGroups: HashSet<Int> = HashSet<Int>()
        for (idx in 0 until groupCount) {
            if (!listview.isGroupExpanded(idx)) collapsedGroups.add(idx)
        }
        PreferenceHelper.putIntSet(editor, PREF_KEY_COLLAPSED_GROUPS, collapsedGroups)

        // persist scrolling position
        editor.putInt(PREF_KEY_LIST_POS, listview.firstVisiblePosition)
        editor.apply()

        super.onPause()
    }

    /**
     * Expanding or collapsing a group shifts the flat rows below it, so check marks kept by
     * position would land on the wrong rows. Each change therefore clears them and rebuilds them
     * from the controller.
     */
    private fun setGroupListeners(expListView: ExpandableListView) {
        expListView.setOnGroupCollapseListener {
            clearCheckedItems()
            syncCheckedState()
        }

        expListView.setOnGroupExpandListener {
            clearCheckedItems()
            syncCheckedState()
        }
    }

    /**
     * Sets the row-is-checked state according to the currently active layer, the tiled overlay (if present)
     * and the non-tiled overlays' states.
     */
    private fun syncCheckedState() {
        var row: Int
        // Layer rows are only ever set to checked here. Stale checks are removed by
        // clearCheckedItems before the group listeners call this.
        row = findLayerRow(callback!!.getLayerIdAt(mapViewId), scratchPos)
        if (row != -1 && listview.isGroupExpanded(scratchPos[0])) listview.setItemChecked(row, true)
        val mapView = callback?.getMapView(mapViewId) ?: return
        // The tiled overlay's row is looked up by its lastModified value against layer record ids.
        mapView.tiledOverlay?.let {
            row = findLayerRow(it.lastModified, scratchPos)
            if (row != -1 && listview.isGroupExpanded(scratchPos[0])) {
                listview.setItemChecked(row, true)
            }
        }
        val om = callback?.getOverlayManager(mapViewId)
        if (om != null) {
            // Overlay rows are set to their visibility, so hidden overlays are explicitly
            // unchecked.
            for (overlay in om.getPersistableOverlays()) {
                row = findOverlayRow(overlay, scratchPos)
                if (row != -1 && listview.isGroupExpanded(scratchPos[0])) listview.setItemChecked(
                    row, overlay.isVisible
                )
            }
        }
    }

    companion object {
        /**
         * Preference keys for the collapsed group positions and the first visible row.
         */
        private const val PREF_KEY_COLLAPSED_GROUPS = "mtd.col.groups"
        private const val PREF_KEY_LIST_POS = "mtd.lst.pos"
    }
}
