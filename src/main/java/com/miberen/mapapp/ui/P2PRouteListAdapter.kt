/*
 * List adapter that binds RouteInfo items to route_list_item rows. getView inflates a row once,
 * keeps its child views in a ViewHolder stored as the row's tag, and refills them on every call,
 * setting each visibility explicitly because rows are reused across items. Routeless entries get a
 * fixed icon and text; other routes get a thumbnail, length, start time and segment count.
 * Formatted strings are cached in LongSparseArrays, and the thumbnail cache calls back to refresh
 * the list when an image changes.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import com.miberen.mapapp.R
import geo.RouteInfo
import app.thumbs.ThumbnailCache
import app.util.DateFormatter
import app.util.DistanceFormatter
import app.util.UnitFormatter

/**
 * Adapter for the array list of routes.
 *
 */
class P2PRouteListAdapter(context: Context, private val inflater: LayoutInflater) : ItemListAdapter(context) {

    /**
     * Stays null until setLocation is called; while null, tv_distance is not touched.
     */
    private var location: Location? = null
    /**
     * Keyed by route start time; holds the formatted time text.
     */
    private val typeNameCache = LongSparseArray<String>()
    /**
     * Keyed by route id; holds the labelled text built from the route's length attribute.
     */
    private val distanceCache = LongSparseArray<String>()
    private val lengthFormatter = DistanceFormatter()

    /**
     * The callback refreshes the whole list when a thumbnail load reports a change, so rows bound
     * earlier get redrawn.
     */
    private val imageLoader: ThumbnailCache = ThumbnailCache(context) { changed, _ ->
        if (changed) notifyDataSetChanged()
    }

    /**
     * The cache for all the view stuff.
     */
    private class ViewHolder {
        internal lateinit var tvName: TextView
        internal lateinit var icon: ImageView
        internal lateinit var tvDesc: TextView
        internal lateinit var tvRouteSource: TextView
        internal lateinit var tvLength: TextView
        internal lateinit var tvTime: TextView
        internal lateinit var tvPoints: TextView
        internal lateinit var tvDistance: TextView
        internal lateinit var iconCloud: ImageView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        val holder: ViewHolder
        // First use of a row: inflate and look up the children once; reused rows get the holder
        // back from the tag.
        if (convertView == null) {
            v = inflater.inflate(R.layout.route_list_item, parent, false)
            holder = ViewHolder()

            holder.icon = v.findViewById(R.id.icon)
            holder.tvName = v.findViewById(R.id.tv_name)
            holder.tvDesc = v.findViewById(R.id.tv_desc)
            holder.tvRouteSource = v.findViewById(R.id.tv_route_source)
            holder.tvLength = v.findViewById(R.id.tv_length)
            holder.tvTime = v.findViewById(R.id.tv_time)
            holder.tvPoints = v.findViewById(R.id.tv_points)
            holder.tvDistance = v.findViewById(R.id.tv_distance)
            holder.iconCloud = v.findViewById(R.id.icon_cloud)

            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
        }

        val ri = getItem(position) as RouteInfo?
        if (ri != null) {
            holder.tvName.text = ri.name
            holder.icon.setOnClickListener(null)
            if (ri.isRouteless) {
                holder.icon.setImageResource(R.drawable.ic_routeless)
                holder.tvRouteSource.text = ""
                holder.tvLength.visibility = View.GONE
                holder.tvTime.visibility = View.GONE
                holder.tvPoints.visibility = View.GONE
                holder.tvDesc.setText(R.string.routeless_desc)
                holder.tvDesc.visibility = View.VISIBLE
                holder.tvDistance.visibility = View.GONE

                // Clicking the icon hands the route to the listener; with no listener, no click
                // handler is added.
                if (listener != null) {
                    holder.icon.setOnClickListener { listener!!.onResult(ri) }
                }

            } else {
                holder.icon.setImageBitmap(imageLoader.getRouteBitmap(context, ri.id, holder.icon))

                // Null or blank (whitespace-only) descriptions hide the text view.
                if (ri.description == null || ri.description!!.isBlank()) {
                    holder.tvDesc.visibility = View.GONE
                } else {
                    holder.tvDesc.text = ri.description
                    holder.tvDesc.visibility = View.VISIBLE
                }

                holder.tvLength.text = UnitFormatter.formatDistanceDefault(
                    ri.distance, lengthFormatter
                )
                    .format(context)
                holder.tvLength.visibility = View.VISIBLE

                // Formatting happens only on a cache miss; other routes with the same start time
                // reuse the text.
                var timeTxt: String? = typeNameCache.get(ri.startTime)
                if (timeTxt == null) {
                    timeTxt = DateFormatter.formatTime(ri.startTime)
                    typeNameCache.put(ri.startTime, timeTxt)
                }
                holder.tvTime.text = timeTxt
                holder.tvTime.visibility = View.VISIBLE

                // segmentCount both chooses the plural form and fills in the number, so 1 picks
                // the singular form.
                holder.tvPoints.text = context.resources.getQuantityString(
                    R.plurals.points, ri.segmentCount, ri.segmentCount
                )
                holder.tvPoints.visibility = View.VISIBLE

                holder.tvRouteSource.text = (if (ri.version == 1)
                    "GH"
                else
                    "")
                holder.tvPoints.visibility = View.VISIBLE

                // Nothing is cached when the route has no length attribute, so that lookup repeats
                // on every bind.
                if (location != null) {
                    var distTxt: String? = distanceCache.get(ri.id)
                    if (distTxt == null) {
                        if (ri.getProperty("length") != null) {
                            // The attribute is cast to Float; any other type there throws
                            // ClassCastException.
                            val lengthM = ri.getProperty("length") as Float
                            val sb = StringBuilder(context.getString(R.string.length))
                            sb.append(": ").append(UnitFormatter.formatDistanceDefault(
                                lengthM.toDouble(), lengthFormatter
                            )
                                .format(context))
                            distTxt = sb.toString()
                            distanceCache.put(ri.id, distTxt)
                        }
                    }
                    holder.tvDistance.text = distTxt
                    holder.tvDistance.visibility = View.VISIBLE
                }
            }
            holder.iconCloud.visibility = View.GONE
        }

        return v
    }

    /**
     * Synchronized, and clears before addAll, so the list is replaced rather than extended; a null
     * list leaves it empty.
     */
    @Synchronized
    fun setItems(list: ArrayList<RouteInfo>?) {
        clear()
        if (list != null) {
            addAll(list)
        }
    }

    /**
     * Set the device location.
     * @param loc
     */
    fun setLocation(loc: Location) {
        // Stores the location and drops the distance texts of the old one; rows pick it up the
        // next time getView binds them.
        location = loc
        distanceCache.clear()
    }
}
