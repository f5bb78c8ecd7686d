/*
 * Fills list rows for waypoints, reusing row views through a holder kept in each view's tag. It
 * caches the formatted time, length and coordinate strings so scrolling does not reformat them.
 * Pinned waypoints show only a pin icon, a name and a description. Other waypoints show a photo
 * thumbnail or a rank icon, plus time, distance, coordinates and elevation. A missing thumbnail is
 * decoded off the main thread while the rank icon shows; once it is cached, notifyDataSetChanged
 * makes getView run again and pick it up.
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
import app.bulkdownload.WaypointStore
import app.util.BitmapCache
import app.util.DateFormatter
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.FileLoader
import app.util.UnitFormatter
import AppRes.CommonStrings
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.DimensionHelper
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LayoutRes
import com.miberen.mapapp.WaypointIcons
import geo.Waypoint
import java.io.File
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaypointListAdapter(
    private val context: Context,
    private val inflater: LayoutInflater,
    private val layoutId: Int,
    wayPoints: ArrayList<Waypoint>
) : ItemListAdapter(context, ArrayList<Any>(wayPoints)) {

    /**
     * Uses the default waypoint row layout.
     */
    constructor(
        ctx: Context,
        inflater: LayoutInflater,
        wayPoints: ArrayList<Waypoint>
    ) : this(ctx, inflater, LayoutRes.listitemWaypoint, wayPoints)

    /**
     * Only checked for null in getView, where null hides the distance field. Setting it does not
     * redraw the list, so a change shows on the next bind.
     */
    private var currentLocation: Location? = null
    /**
     * Keyed by the fix time in milliseconds, so waypoints with equal times share one string; the
     * other two caches are keyed by waypoint id. None of them is ever cleared while the adapter
     * lives.
     */
    private val timeCache = HashMap<Long, String>()
    private val lengthCache = LongSparseArray<String>()
    private val coordCache = LongSparseArray<String>()
    private val bitmapCache = BitmapCache(context)
    private val coordFormatter = CoordFormatter.createFormatter(context)
    private val iconProvider = WaypointIcons(context)
    private val distanceFormatter = DistanceFormatter()
    /**
     * Coroutines resume on the main thread, so cache writes and notifyDataSetChanged run on the UI
     * thread; only decoding switches to IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val photoDatabase = WaypointStore.get(context)

    // ids of waypoints whose thumbnails are currently being loaded
    private val pendingIds = HashSet<Long>()


    /**
     * Every field is set or hidden on each call, because a recycled row still holds the previous
     * waypoint's text, visibility and click listener.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val retView: View
        val holder: ViewHolder
        if (convertView == null) {
            retView = inflater.inflate(layoutId, parent, false)
            holder = ViewHolder()
            holder.icon = retView.findViewById(IdRes.wpIcon)
            holder.name = retView.findViewById(IdRes.wpName)
            holder.desc = retView.findViewById(IdRes.wpDesc)
            holder.time = retView.findViewById(IdRes.wpTime)
            holder.dist = retView.findViewById(IdRes.wpDist)
            holder.coord = retView.findViewById(IdRes.wpCoord)
            holder.elev = retView.findViewById(IdRes.wpElev)
            holder.iconCloud = retView.findViewById(IdRes.wpIconCloud)
            retView.tag = holder
        } else {
            retView = convertView
            holder = retView.tag as ViewHolder
        }

        val wp = getItem(position) as Waypoint
        val wpLoc: Location = wp.location

        holder.name.text = wp.name

        // Decides the whole row shape: pinned rows hide time, distance, coordinates and elevation.
        var isPinned = wp.isPinned
        if (isPinned) {
            holder.icon.setImageResource(DrawableRes.pinned)
            if (null != listener) {
                holder.icon.setOnClickListener { listener?.onResult(wp) }
            }
        } else {
            // False both when there is no usable photo and while its thumbnail is loading, so the
            // rank icon stays until the reload after decoding.
            if (false == tryBindThumbnail(wp, holder.icon)) {
                val icon = iconProvider.getIconByCode(wp.rank)
                if (null != icon) {
                    holder.icon.setImageResource(icon.drawableRes)
                } else {
                    holder.icon.setImageDrawable(null)
                }
            }
            // Cleared because a recycled row may have belonged to a pinned waypoint.
            holder.icon.setOnClickListener(null)
            holder.icon.isClickable = false
        }

        if (!isPinned) {
            val time = wpLoc.time
            // On a miss, formats the time once, stores it through apply and uses the same string.
            val value = timeCache[time] ?: DateFormatter.formatMillis(time).apply { timeCache[time] = this }
            holder.time.text = value
            holder.time.visibility = View.VISIBLE
        } else {
            holder.time.visibility = View.GONE
        }

        val desc: String? = wp.description
        if (desc?.isNotBlank() == true) {
            holder.desc.text = desc
            holder.desc.visibility = View.VISIBLE
        } else {
            holder.desc.visibility = View.GONE
        }

        val applicationContext = context.applicationContext
        if (!isPinned && currentLocation != null) {
            // The text comes from the waypoint's "length" attribute, which must be a Float;
            // currentLocation only controls visibility. With no cached value and no attribute, the
            // field is shown with null text.
            var distTxt = lengthCache[wp.id]
            if (null == distTxt && wp.getProperty("length") != null) {
                distTxt = UnitFormatter.formatDistanceDefault(
                    ((wp.getProperty("length")) as Float).toDouble(),
                    distanceFormatter
                ).format(applicationContext)
                lengthCache.put(wp.id, distTxt)
            }
            holder.dist.text = distTxt
            holder.dist.visibility = View.VISIBLE
        } else {
            holder.dist.visibility = View.GONE
        }

        if (!isPinned) {
            var coordTxt = coordCache[wp.id]
            if (coordTxt == null) {
                coordTxt = coordFormatter.formatLocation(applicationContext, wpLoc)
                coordCache.put(wp.id, coordTxt)
            }
            holder.coord.text = coordTxt
            holder.coord.visibility = View.VISIBLE
        } else {
            holder.coord.visibility = View.GONE
        }

        // Elevation is not cached and is formatted again on every bind.
        if (!isPinned && wp.hasAltitude()) {
            holder.elev.text =
                "${context.getString(CommonStrings.elevation)}: ${UnitFormatter.formatElevation(
                    wp.altitude,
                    distanceFormatter
                ).format(applicationContext)}"
            holder.elev.visibility = View.VISIBLE
        } else {
            holder.elev.visibility = View.GONE
        }
        holder.iconCloud.visibility = View.GONE

        return retView
    }

    fun setCurrentLocation(loc: Location?) {
        currentLocation = loc
        // the cached distance texts belong to the old location
        lengthCache.clear()
    }


    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var elev: TextView
        lateinit var iconCloud: ImageView
    }

    /**
     * Marks the id pending before launching, so tryBindThumbnail starts no second load for it. The
     * id is removed after the load whether or not a thumbnail came back, so a failed load is tried
     * again on the next bind.
     */
    private fun loadThumbnail(context: Context, id: Long, f: File, cache: BitmapCache) {
        synchronized(pendingIds) {
            pendingIds.add(id)
        }
        scope.launch {
            val thumb = withContext(Dispatchers.IO) {
                FileLoader.createThumbnail(
                    context,
                    f,
                    prefix = "thumb_wp_",
                    DimensionHelper.getSpacingPx(context)
                )
            }
            if (thumb != null) {
                cache.put(id.toString(), thumb)
                // Redraws every row; this row now finds the bitmap in the cache.
                notifyDataSetChanged()
            }
            synchronized(pendingIds) {
                pendingIds.remove(id)
            }
        }
    }

    /**
     * Uses only the first photo of the waypoint and queries the store on every call. Returns true
     * only when a cached bitmap was set. On a cache miss with an existing file, it starts a load
     * and returns false.
     */
    private fun tryBindThumbnail(wp: Waypoint, iconView: ImageView): Boolean {
        if (pendingIds.contains(wp.id)) return false
        val photos = photoDatabase.getPhotos(wp.id)
        if (photos.isNotEmpty()) {
            val photo = photos.first()
            val photoFile = File(photo.fPath)
            ErrorLog.log(wp.name + " : containsPhoto " + photoFile)
            if (photoFile.exists()) {
                val bitmap = bitmapCache.get(wp.id.toString())
                if (null == bitmap) {
                    iconView.tag = wp.id
                    loadThumbnail(context, wp.id, photoFile, bitmapCache)
                    return false
                } else {
                    iconView.setImageBitmap(bitmap)
                    return true
                }
            }
        }
        return false
    }
}
