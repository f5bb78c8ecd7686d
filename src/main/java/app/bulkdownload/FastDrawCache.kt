package app.bulkdownload

import android.content.Context
import com.miberen.mapapp.LazyValue
import geo.TrackFastDraw

/**
 * Keeps the fast-draw data of tracks in memory, by track id.
 */
class FastDrawCache private constructor(context: Context) {

    private val entries = HashMap<Long, TrackFastDraw>()

    /** Forgets the data of the track [trackId]. */
    fun remove(trackId: Long) {
        synchronized(entries) {
            entries.remove(trackId)
        }
    }

    companion object : LazyValue<FastDrawCache, Context>(::FastDrawCache)
}
