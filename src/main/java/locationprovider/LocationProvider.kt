package locationprovider

import android.content.Context
import android.location.Location
import com.miberen.mapapp.AltitudeReference

/**
 * A source of device locations (the Android location manager, an external GPS receiver ...),
 * selected by its type id (preference location_provider_typeid).
 */
abstract class LocationProvider(val typeId: String) {

    /** What the locations are used for. */
    enum class FollowMode {
        /** Follow the device position. */
        FollowPosition
    }

    /** How often locations are wanted. */
    class FollowOptions(val minTimeMs: Long = 1000L, val minDistanceM: Float = 0f) {
        /** Whether the map follows the delivered positions. */
        private var mapFollow = false

        fun setMapFollow(follow: Boolean) {
            mapFollow = follow
        }
    }

    /** Receives the locations while the provider is started. */
    interface Listener {
        fun onLocationChanged(lastLocation: Location, locations: List<Location>?)
    }

    /** The altitude reference of the altitudes this provider delivers. */
    open val altitudeReference: AltitudeReference
        get() = AltitudeReference.WGS84

    abstract fun getName(): String

    /** true if locations can be delivered for the given mode now. */
    abstract fun isAvailable(ctx: Context, followMode: FollowMode): Boolean

    /** Starts delivering locations to [listener]. */
    abstract fun start(ctx: Context, listener: Listener, followMode: FollowMode, followOptions: FollowOptions)

    /** Stops delivering locations. */
    abstract fun stop()

    /** The latest known location, or null. */
    abstract fun currentLocation(ctx: Context): Location?
}
