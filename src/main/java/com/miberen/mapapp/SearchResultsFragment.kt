/*
 * Lists search results from SearchManager, current or else cached, grouped by category in an
 * expandable list where children can be checked one by one. Each child tap toggles its check and
 * starts, retitles or ends a contextual action mode. The mode's one action hands the checked
 * results either to an embedding activity that listens for selections or to the map activity
 * through an intent. onCreate loads the results and coordinate formatter, onCreateView binds the
 * views and keeps the inflater, and onActivityCreated, which needs both, builds the adapter. An
 * optional location argument shows its accuracy and a reverse-geocoded address, or formatted
 * coordinates when no address comes back.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.bulkdownload.SearchManager
import app.search.ReverseGeocoder
import app.search.SearchResult
import app.util.UnitFormatter

/**
 * Display search results and provide access functions like showing the results on the map.
 */
open class SearchResultsFragment : Fragment(), ExpandableListView.OnChildClickListener {

    /**
     * Drives the contextual bar shown while results are checked; the menu id 1 is shared by
     * onCreateActionMode and onActionItemClicked.
     */
    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val checked = collectCheckedItems()
            // With nothing checked the click is not handled and the mode stays open.
            if (checked.size == 0) {
                return false
            }

            val id = item.itemId
            if (id == 1) {
                openSearchResults(checked)

                return true
            }

            return false
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val menuItem = menu.add(
                Menu.NONE, 1, Menu.NONE,
                ResourceIdBlockE.showOnMap
            )
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Clearing the field lets updateActionMode start a new mode on the next check.
            actionMode = null
        }
    }



    private lateinit var rootView: RelativeLayout
    private lateinit var listView: ExpandableListView

    private lateinit var locContainer: View
    private lateinit var locLabel: TextView
    private lateinit var tvLoc: TextView

    private lateinit var infoContainer: LinearLayout

    private var location: Location? = null

    private var items: ArrayList<SearchCategory>? = null
    private lateinit var coordStringProvider: CoordProvider

    private lateinit var adapter: SearchResultAdapter2

    private lateinit var inflater: LayoutInflater

    private var actionMode: ActionMode? = null

    private var embedded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            location = getParcelable("loc.prc")
        }

        val ctx = requireContext()

        val sm = SearchManager.getInstance(ctx)
        // If both are null, items stays null and onActivityCreated skips the list setup, leaving
        // the adapter unassigned.
        val results = sm.results ?: sm.cachedResults
        items = results?.results


        coordStringProvider = CoordFormatter.createFormatter(ctx)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity: FragmentActivity = activity ?: return

        if (items == null) {
            return
        }

        val isProVersion = AppUtils.isProVersion(activity.application)

        adapter = SearchResultAdapter2(activity, inflater, items!!, coordStringProvider, isProVersion)
        listView.setAdapter(adapter)
        listView.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE
        val len = items!!.size
        // Every group is expanded so all children are visible and have flat list positions; with 3
        // categories, groups 0, 1 and 2 are expanded.
        for (i in 0 until len) listView.expandGroup(i)

        location?.apply {
            // The label text is replaced only when the location carries an accuracy value.
            if (hasAccuracy()) {
                locLabel.text =
                    "${getString(ResourceIdBlockE.locationAccuracy, UnitFormatter.formatPlusMinus(accuracy, null))}:"
            }

            val ctx = requireContext()
            // The address arrives in a callback; a null or blank address is replaced by formatted
            // coordinates in updateLocationLabel.
            ReverseGeocoder.lookupAddress(ctx, latitude, longitude) { address ->
                updateLocationLabel(ctx, this, address)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(ResourceIdBlockA.searchResultsFragment, container, false)
        rootView = view as RelativeLayout
        listView = rootView.findViewById(android.R.id.list)
        listView.setOnChildClickListener(this)
        listView.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE
        listView.emptyView = rootView.findViewById(android.R.id.empty)

        locContainer = rootView.findViewById(ResourceIds.locContainer)
        locLabel = rootView.findViewById(ResourceIds.locLabel)
        tvLoc = rootView.findViewById(ResourceIds.tvLoc)

        infoContainer = rootView.findViewById(ResourceIds.infoContainer)
        this.inflater = inflater

        return rootView
    }

    private fun collectCheckedItems(): ArrayList<SearchResult> {
        val result = ArrayList<SearchResult>()

        // The sparse array is keyed by flat position and may hold false entries for unchecked
        // rows, so only true values are collected.
        val positions = listView.checkedItemPositions
        val len = positions.size()
        for (i in 0 until len) {
            if (positions.valueAt(i)) {
                val fp = positions.keyAt(i)
                // The cast relies on only children being checked, which onChildClick does; group
                // headers share the same flat positions.
                val item = listView.getItemAtPosition(fp) as SearchResult
                result.add(item)
            }
        }

        return result
    }

    /**
     * Turns a group and child index into a flat index; with group 0 expanded holding 2 children,
     * group 1 child 0 is flat 4 (header 0, children 1 and 2, header 3).
     */
    private fun flatPosition(groupPosition: Int, childPosition: Int): Int {
        val pp = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)
        return listView.getFlatListPosition(pp)
    }

    private fun updateLocationLabel(ctx: Context, location: Location, value: String?) {
        var finalValue = value
        if (finalValue == null || finalValue.isBlank()) {
            finalValue = coordStringProvider.formatLocation(ctx, location)
        }
        tvLoc.text = finalValue
        locContainer.visibility = View.VISIBLE
    }

    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val checked = flatPosition(groupPosition, childPosition)
        // Toggles the check by hand, then updates the action mode to match the new checked set.
        listView.setItemChecked(checked, !listView.isItemChecked(checked))
        updateActionMode()
        return false
    }

    private fun openSearchResults(items: ArrayList<SearchResult>?) {
        if (items == null || items.size == 0) return

        val activity = activity
        // Results that toPointOfInterest maps to null are dropped by mapNotNull before they reach
        // the listener.
        if (embedded && activity is WaypointListFragment.SelectionListener) {
            activity.onWaypointsChanged(items.mapNotNull { AppUtils.toPointOfInterest(activity, it) })
        } else {
            val i = Intent(activity, MapSettings.getSpecifics(activity).getMapActivityClass())
            i.action = Intent.ACTION_VIEW
            i.putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            i.putParcelableArrayListExtra("searchResults", items)
            startActivity(i)
        }
    }

    private fun updateActionMode() {
        val ids = listView.checkedItemIds
        if (ids.isNotEmpty()) {
            if (actionMode == null) {
                // Starts the mode only on the first check; the cast requires an AppCompatActivity
                // host.
                actionMode = (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())

            }
            actionMode?.apply {
                // The title shows how many rows are checked, e.g. "3".
                title = ids.size.toString()
                invalidate()
            }
        } else {
            actionMode?.apply {
                // finish triggers onDestroyActionMode, which also clears the field.
                finish()
                actionMode = null
            }
        }
    }

    companion object
}
