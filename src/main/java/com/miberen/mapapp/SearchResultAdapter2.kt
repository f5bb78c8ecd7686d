/*
 * Supplies an ExpandableListView with search results, one group per SearchCategory and one child
 * row per SearchResult. Child rows are recycled through a ViewHolder stored in the view tag. Every
 * favorite button uses this adapter as its click listener, and the button tag carries the row's
 * result so onClick knows what to add or remove. The selected list and the selectionIds map record
 * results added as waypoints through this adapter, so their rows stay disabled and their waypoint
 * can be deleted by id. Without premium, adding stops once the store holds ten waypoints.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.ui.MapInfoFragment
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.HtmlText
import app.util.UnitFormatter
import app.bulkdownload.WaypointStore
import app.search.SearchResult

internal class SearchResultAdapter2(fragAct: FragmentActivity,
                                    private val inflater: LayoutInflater,
                                    private val searchResults: ArrayList<SearchCategory>,
                                    private val coordStringProvider: CoordProvider,
                                    private val premium: Boolean) : BaseExpandableListAdapter(), View.OnClickListener {

    private val activity: FragmentActivity = fragAct
    private val favorites: WaypointStore = WaypointStore.getInstance(fragAct)
    /**
     * Results added to favorites through this adapter. getChildView disables their buttons and
     * onClick uses the list to choose between add and remove.
     */
    private val selected: ArrayList<SearchResult> = arrayListOf()
    /**
     * Waypoint id returned by insertWaypoint for each added result, needed to delete that exact
     * waypoint again.
     */
    private val selectionIds: HashMap<SearchResult, Long?> = hashMapOf()
    private val distanceFormatter = DistanceFormatter()

    private fun showDetails(result: SearchResult) {
        val dialog = MapInfoFragment().apply {
            arguments = Bundle().apply {
                putSerializable("stringMap", result.stringMap)
            }
        }
        DialogHelper.showDialog(activity, dialog)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SearchResult {
        return searchResults[groupPosition].results[childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return searchResults[groupPosition].results[childPosition].id
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {

        val v: View
        val holder: ViewHolder

        // Views are looked up only for a freshly inflated row. The click listener is also set only
        // then, since the result it acts on is read from the button tag at click time.
        if (convertView == null) {
            v = inflater.inflate(R.layout.view_search_result_item, parent, false)
            holder = ViewHolder().apply {
                tvLabel = v.findViewById(R.id.label)
                tvDesc = v.findViewById(R.id.descr)
                tvDetails = v.findViewById(R.id.details)
                tvCoords = v.findViewById(R.id.coords)
                tvProvider = v.findViewById(R.id.provider)
                tvDistance = v.findViewById(R.id.distance)
                btFavorite = v.findViewById(R.id.fav_button)
                tvMore = v.findViewById(R.id.more_details)
            }
            holder.btFavorite.setOnClickListener(this)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
        }

        val data = getChild(groupPosition, childPosition)
        holder.tvLabel.text = data.label
        holder.tvCoords.text = coordStringProvider.formatCoords(activity, data.latitude, data.longitude)
        // A null or blank description hides the field, so a recycled row never shows a stale text.
        val hasDescr = !data.description.isNullOrBlank()
        holder.tvDesc.visibility = if (hasDescr) View.VISIBLE else View.GONE
        if (hasDescr) {
            holder.tvDesc.text = data.description
        }

        val srcName = data.providerName
        if (srcName.isBlank()) {
            holder.tvProvider.visibility = View.GONE
        } else {
            holder.tvProvider.text = srcName
            holder.tvProvider.visibility = View.VISIBLE
        }

        // The tag is reset on every bind because a recycled row may now show a different result.
        holder.btFavorite.tag = data
        // The button is enabled only when favoriteState equals 0 and the result was not already
        // added here.
        holder.btFavorite.isEnabled = data.favoriteState == 0 && !selected.contains(data)

        if (data.hasDistance) {
            // Builds "<distance label>: <formatted value>" by converting the distance to Double
            // and formatting it in the default unit.
            val tmp = activity.getString(R.string.distance) + ": " + UnitFormatter.formatDistanceDefault(data.distance.toDouble(), distanceFormatter).format(activity)
            holder.tvDistance.text = tmp
            holder.tvDistance.visibility = View.VISIBLE
        } else {
            holder.tvDistance.visibility = View.GONE
        }

        val details = data.details
        if (!details.isNullOrBlank()) {
            // Details are rendered from HTML markup rather than shown as plain text.
            holder.tvDetails.text = HtmlText.fromHtml(details)
            holder.tvDetails.visibility = View.VISIBLE
        } else {
            holder.tvDetails.visibility = View.GONE
        }

        if (data.stringMap.isNotEmpty()) {
            holder.tvMore.visibility = View.VISIBLE
            // A new listener is attached on each bind so it captures this row's result, not the
            // one a recycled view showed before.
            holder.tvMore.setOnClickListener { showDetails(data) }
        } else {
            holder.tvMore.visibility = View.GONE
        }

        return v
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return searchResults[groupPosition].results.size
    }

    override fun getGroup(groupPosition: Int): SearchCategory {
        return searchResults[groupPosition]
    }

    override fun getGroupCount(): Int {
        return searchResults.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Group ids are position plus 1000, so group 2 gets id 1002. They stay stable as long as
        // the category order does not change.
        return groupPosition.toLong() + 1000
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // Group rows are inflated anew each time; convertView is ignored.
        val view = inflater.inflate(R.layout.miberen_expandable_list_item_1, parent, false)
        val tv = view.findViewById<TextView>(R.id.text1)
        tv.text = searchResults[groupPosition].getLabel(activity)
        return view
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun onClick(v: View?) {
        val ctx = activity.getApplicationContext()
        // The tag holds the SearchResult set in getChildView for this row.
        val result = v!!.tag as SearchResult
        if (!selected.contains(result)) {

            // The limit counts every waypoint in the store, not only those added here, so 10
            // existing waypoints block any new addition.
            if (!premium && favorites.countAll() >= 10) {
                AppUtils.showTenDayDialog(activity)
                return
            }

            selected.add(result)

            val poi = AppUtils.toPointOfInterest(ctx, result)!!
            val id = favorites.insertWaypoint(poi, true)
            // The id is kept so a later removal deletes exactly the waypoint inserted here.
            selectionIds[result] = id

            val msg = ctx.getString(R.string.search_add_txt2fav_toast_info, result.label)
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            // The pressed button is disabled right away; getChildView applies the same rule on
            // rebind through the selected list.
            v.isEnabled = false
        } else {
            selected.remove(result)
            val id = selectionIds[result]
            favorites.deleteWaypoint(id!!)
            Toast.makeText(ctx, ctx.getString(R.string.search_rm_txt2fav_toast_info, v.tag), Toast.LENGTH_SHORT).show()
            v.isEnabled = true
        }
    }

    /**
     * Holds a row's child views so rebinding a recycled row skips the findViewById lookups. Every
     * field is set once when the row is inflated.
     */
    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvDesc: TextView
        lateinit var tvDetails: TextView
        lateinit var tvCoords: TextView
        lateinit var tvProvider: TextView
        lateinit var tvDistance: TextView
        lateinit var btFavorite: ImageButton
        lateinit var tvMore: TextView
    }
}
