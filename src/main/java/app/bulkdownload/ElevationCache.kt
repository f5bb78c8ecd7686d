package app.bulkdownload

import android.content.Context
import app.util.ErrorLog
import com.miberen.mapapp.LazyValue
import geo.GeoPoint2
import geo.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Elevation profiles of stored tracks (or one of their segments) and routes, built from the
 * altitudes of their points and kept in memory for the process. Each profile gets an elevation id
 * under which it can be fetched again (e.g. by the elevation profile dialog).
 */
class ElevationCache private constructor(ctx: Context) {

    private val appContext: Context = ctx.applicationContext

    /** The profiles by elevation id. */
    private val profiles = HashMap<Long, Route>()

    /** Elevation ids of the track profiles by track id and segment index (-1: whole track). */
    private val trackKeys = HashMap<Pair<Long, Int>, Long>()

    /** Elevation ids of the route profiles by route id. */
    private val routeKeys = HashMap<Long, Long>()

    private var nextId = 1L

    /**
     * The outcome of a load: the elevation id of the profile ([key]) and its status.
     */
    class ResultKey(val key: Long, val status: ElevationLoadStatus, val message: String? = null) {

        enum class ElevationLoadStatus {
            OK, NO_DATA, ERROR
        }

        /** The elevation id of the loaded profile. */
        val elevationId: Long
            get() = key

    }

    /**
     * Receives the outcome of a load on the main thread.
     */
    interface ElevationLoadListener {
        fun onResult(result: ResultKey)
    }

    /**
     * Forgets the track profiles, so the next loads build them from the current track points
     * (a track may have been edited since).
     */
    @Synchronized
    fun prepare() {
        for (id in trackKeys.values) {
            profiles.remove(id)
        }
        trackKeys.clear()
    }

    /**
     * Builds the profile of the track (segment) in the background and reports the outcome to
     * [listener] on the main thread.
     */
    fun loadElevation(trackId: Long, segmentIndex: Int, listener: ElevationLoadListener) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) { loadTrackProfile(trackId, segmentIndex) }
            listener.onResult(result)
        }
    }

    /**
     * Builds the profile of the track (segment) in the background, then runs [onDone] on the main
     * thread; the profile is then available through [getElevationData].
     */
    fun loadElevation(trackId: Long, segmentIndex: Int, onDone: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) { loadTrackProfile(trackId, segmentIndex) }
            onDone()
        }
    }

    /**
     * Builds the profile of the route in the background and reports the outcome to [listener]
     * on the main thread.
     */
    fun fetchElevations(routeId: Long, listener: ElevationLoadListener) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) { loadRouteProfile(routeId) }
            listener.onResult(result)
        }
    }

    /** The profile of the track (segment), if it has been loaded. */
    @Synchronized
    fun getElevationData(trackId: Long, segmentIndex: Int): Route? =
        trackKeys[Pair(trackId, segmentIndex)]?.let { profiles[it] }

    /** The profile with the given elevation id. */
    @Synchronized
    fun getElevationData(elevationId: Long): Route? = profiles[elevationId]

    /** The profile of the route, if it has been loaded. */
    @Synchronized
    fun getCachedDataSet(routeId: Long): Route? = routeKeys[routeId]?.let { profiles[it] }

    /**
     * Drops the profile of the track (segment).
     *
     * @return `true` if there was one.
     */
    @Synchronized
    fun deleteElevation(trackId: Long, segmentIndex: Int): Boolean {
        val id = trackKeys.remove(Pair(trackId, segmentIndex)) ?: return false
        return profiles.remove(id) != null
    }

    private fun loadTrackProfile(trackId: Long, segmentIndex: Int): ResultKey {
        if (getElevationData(trackId, segmentIndex) != null) {
            return ResultKey(idOfTrack(trackId, segmentIndex), ResultKey.ElevationLoadStatus.OK)
        }
        return keepProfile(trackKeys, Pair(trackId, segmentIndex)) {
            val track = TrackRepository.getOrCreate(appContext).getTrackData(trackId, segmentIndex)
            val points = ArrayList<GeoPoint2>()
            track?.segments?.forEach { segment -> segment.points?.let { points.addAll(it) } }
            points
        }
    }

    private fun loadRouteProfile(routeId: Long): ResultKey {
        synchronized(this) {
            routeKeys[routeId]?.let { return ResultKey(it, ResultKey.ElevationLoadStatus.OK) }
        }
        return keepProfile(routeKeys, routeId) {
            RouteDatabase.getDatabase(appContext).getRoutePoints(routeId) ?: ArrayList()
        }
    }

    /** Computes the elevation profile of the points [load] gives and keeps it under [key] in [keys]. */
    private fun <K> keepProfile(keys: MutableMap<K, Long>, key: K, load: () -> List<GeoPoint2>): ResultKey {
        return try {
            val profile = Route().computeFrom(load())
            if (!profile.isValid) {
                ResultKey(-1L, ResultKey.ElevationLoadStatus.NO_DATA)
            } else {
                synchronized(this) {
                    val id = nextId++
                    profiles[id] = profile
                    keys[key] = id
                    ResultKey(id, ResultKey.ElevationLoadStatus.OK)
                }
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            ResultKey(-1L, ResultKey.ElevationLoadStatus.ERROR, e.message ?: e.toString())
        }
    }

    @Synchronized
    private fun idOfTrack(trackId: Long, segmentIndex: Int): Long =
        trackKeys[Pair(trackId, segmentIndex)] ?: -1L

    companion object : LazyValue<ElevationCache, Context>(::ElevationCache)
}
