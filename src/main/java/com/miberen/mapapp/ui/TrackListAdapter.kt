/*
 * Builds the rows of the track list. getView reuses rows through a view holder and shows only the
 * name for folders. For tracks it fills the thumbnail, description, length, start time, duration
 * and, while lastLocation is set, the distance. Formatted time and distance texts are cached by
 * value, so equal values are formatted only once. Thumbnails come from ThumbnailCache, and when it
 * reports a change the whole list is bound again.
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
import app.thumbs.ThumbnailCache
import app.util.DateFormatter
import app.util.DistanceFormatter
import app.util.UnitFormatter
import com.miberen.mapapp.R
import geo.FolderItem
import geo.TrackInfo

/**
 * Adapter for the list of tracks: thumbnail, name, description, length, start time and duration
 * of each track, and its distance from [lastLocation] once the list has computed it (item
 * attribute "length", as for routes and waypoints). Clicking the thumbnail hands the track to the
 * listener.
 */
class TrackListAdapter(
    context: Context,
    private val inflater: LayoutInflater,
    items: List<FolderItem>
) : ItemListAdapter(context, ArrayList<Any>(items)) {

    /**
     * The last known device location; rows show the distance only while it is set.
     */
    var lastLocation: Location? = null

    /**
     * Keyed by start time in milliseconds, so tracks with the same start time share one formatted
     * text.
     */
    private val timeCache = LongSparseArray<String>()
    /**
     * Keyed by the float's raw bits, because LongSparseArray needs a long key; equal floats give
     * equal keys.
     */
    private val distanceCache = LongSparseArray<String>()
    private val lengthFormatter = DistanceFormatter()

    /**
     * When the cache reports a change, notifyDataSetChanged makes getView run again for the
     * visible rows, so they can pick up new thumbnails.
     */
    private val imageLoader: ThumbnailCache = ThumbnailCache(context) { changed, _ ->
        if (changed) notifyDataSetChanged()
    }

    /**
     * Holds a row's views so that findViewById runs only once, when the row is inflated.
     */
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var tvName: TextView
        lateinit var tvDesc: TextView
        lateinit var tvLength: TextView
        lateinit var tvTime: TextView
        lateinit var tvDuration: TextView
        lateinit var tvDistance: TextView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        val holder: ViewHolder
        if (convertView == null) {
            // The parent is given for its layout parameters, but the row is not attached, because
            // the ListView attaches it itself.
            v = inflater.inflate(R.layout.track_list_item, parent, false)
            holder = ViewHolder()
            holder.icon = v.findViewById(R.id.icon)
            holder.tvName = v.findViewById(R.id.tv_name)
            holder.tvDesc = v.findViewById(R.id.tv_desc)
            holder.tvLength = v.findViewById(R.id.tv_length)
            holder.tvTime = v.findViewById(R.id.tv_time)
            holder.tvDuration = v.findViewById(R.id.tv_duration)
            holder.tvDistance = v.findViewById(R.id.tv_distance)
            v.tag = holder
        } else {
            v = convertView
            // A recycled row carries the holder stored in its tag when it was inflated.
            holder = v.tag as ViewHolder
        }

        // A null item returns the view without changing any of its fields.
        val item = getItem(position) as FolderItem? ?: return v
        holder.tvName.text = item.name

        // A recycled row may have shown a track before, so every track field is cleared or hidden
        // here.
        if (item !is TrackInfo) {
            // a folder: only its name
            holder.icon.setImageDrawable(null)
            holder.icon.setOnClickListener(null)
            holder.tvDesc.visibility = View.GONE
            holder.tvLength.visibility = View.GONE
            holder.tvTime.visibility = View.GONE
            holder.tvDuration.visibility = View.GONE
            holder.tvDistance.visibility = View.GONE
            return v
        }

        holder.icon.setImageBitmap(imageLoader.getTrackBitmap(context, item.id, holder.icon))
        // Copying the listener into a local lets the null check hold inside the click lambda. The
        // lambda uses the listener that was set when the row was bound.
        val l = listener
        if (l != null) {
            holder.icon.setOnClickListener { l.onResult(item) }
        } else {
            // Clearing the handler keeps a recycled row from opening the track it showed earlier.
            holder.icon.setOnClickListener(null)
        }

        val desc = item.description
        // Blank also covers a description that holds only whitespace.
        if (desc.isBlank()) {
            holder.tvDesc.visibility = View.GONE
        } else {
            holder.tvDesc.text = desc
            holder.tvDesc.visibility = View.VISIBLE
        }

        holder.tvLength.text = UnitFormatter.formatDistanceDefault(item.length, lengthFormatter).format(context)
        holder.tvLength.visibility = View.VISIBLE

        // A time of zero or below counts as having no start time, and the row is hidden.
        if (item.time > 0) {
            var timeTxt: String? = timeCache.get(item.time)
            if (timeTxt == null) {
                timeTxt = DateFormatter.formatMillis(item.time)
                timeCache.put(item.time, timeTxt)
            }
            holder.tvTime.text = timeTxt
            holder.tvTime.visibility = View.VISIBLE
        } else {
            holder.tvTime.visibility = View.GONE
        }

        // A duration of zero or below hides the row.
        if (item.duration > 0) {
            holder.tvDuration.text = UnitFormatter.formatDurationText(item.duration)
            holder.tvDuration.visibility = View.VISIBLE
        } else {
            holder.tvDuration.visibility = View.GONE
        }

        val distance = item.getProperty("length")
        // The distance shows only while a location is set and the "length" property is a Float. A
        // missing value or any other type hides it.
        if (lastLocation != null && distance is Float) {
            var distTxt: String? = distanceCache.get(distance.toBits().toLong())
            if (distTxt == null) {
                // The whole labelled text is cached, so the label is looked up only once for each
                // distance value.
                distTxt = context.getString(R.string.length) + ": " +
                        UnitFormatter.formatDistanceDefault(distance.toDouble(), lengthFormatter).format(context)
                distanceCache.put(distance.toBits().toLong(), distTxt)
            }
            holder.tvDistance.text = distTxt
            holder.tvDistance.visibility = View.VISIBLE
        } else {
            holder.tvDistance.visibility = View.GONE
        }
        return v
    }
}
