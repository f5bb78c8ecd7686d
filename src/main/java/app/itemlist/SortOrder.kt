package app.itemlist

import android.content.Context
import com.miberen.mapapp.ResourceIdBlockE
import res.AppRes

/**
 * Sort-Order of an item list
 */
enum class SortOrder {
    /**
     * Sort by date
     */
    Date,
    /**
     * Sort by name
     */
    Name,
    /**
     * Sort by distance to device location
     */
    DistanceDeviceLocation,
    /**
     * Sort by distance to map center
     */
    DistanceMapCenter,
    /**
     * Sort by track length
     */
    TrackLength,
    /**
     * Sort by route length
     */
    RouteLength;

    fun label(ctx: Context): String = when (this) {
        Date -> ctx.getString(ResourceIdBlockE.by_date)
        Name -> ctx.getString(AppRes.by_name)
        DistanceDeviceLocation -> ctx.getString(ResourceIdBlockE.dist_dev_location)
        DistanceMapCenter -> ctx.getString(ResourceIdBlockE.dist_map_center)
        TrackLength -> ctx.getString(ResourceIdBlockE.length)
        RouteLength -> ctx.getString(ResourceIdBlockE.length)
    }
}
