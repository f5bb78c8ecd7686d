package app.util

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.R
import geo.GeoPoint

/**
 * App wide run-time settings of the map screen: pro status (and with it whether ads are shown),
 * the navigation state and the destination that waits for navigation to start.
 */
class AppSettings private constructor(private val app: Application) {

    /** true while the app is the Pro version (licence check of [AppUtils]). */
    val isProVersion: Boolean
        get() = AppUtils.isProVersion(app)

    /** Ads are shown only in the free version of a build that has an ad key. */
    val adsEnabled: Boolean
        get() = !isProVersion && app.resources.getBoolean(R.bool.haskey)

    /** Set to true when a purchase made the app the Pro version while it runs. */
    val proStatus = MutableLiveData(false)

    private var navigationBusy = false

    private var pendingDestination: GeoPoint? = null

    fun setNavigationBusy(busy: Boolean) {
        navigationBusy = busy
    }

    fun isNavigationBusy(): Boolean = navigationBusy

    fun setPendingDestination(destination: GeoPoint?) {
        pendingDestination = destination
    }

    fun getPendingDestination(): GeoPoint? = pendingDestination

    /**
     * The groups of the nearby search: group label -> its search terms, in the order of
     * R.array.nearby_search_groups (the terms of group i are the array at index i of R.array.nearby_search_terms).
     */
    fun toMap(): Map<String, List<String>> {
        val res = app.resources
        val groups = res.getStringArray(R.array.nearby_search_groups)
        val result = LinkedHashMap<String, List<String>>()
        val terms = res.obtainTypedArray(R.array.nearby_search_terms)
        try {
            groups.forEachIndexed { i, group ->
                val arrayId = terms.getResourceId(i, 0)
                if (arrayId != 0) result[group] = res.getStringArray(arrayId).toList()
            }
        } finally {
            terms.recycle()
        }
        return result
    }

    companion object {
        @Volatile
        private var instance: AppSettings? = null

        @JvmStatic
        fun getOrCreate(ctx: Context): AppSettings {
            return instance ?: synchronized(this) {
                instance ?: AppSettings(ctx.applicationContext as Application).also { instance = it }
            }
        }
    }
}
