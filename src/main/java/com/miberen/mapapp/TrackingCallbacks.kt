package com.miberen.mapapp

import android.location.Location
import app.navigation.RoutePoint
import geo.Orientation
import navigation.NavigationUpdateInfo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The clients of the [TrackingService] that want its events (new locations, started tracks,
 * navigation steps); registered through [TrackingService.TrackingBinder.registerCallback].
 */
class TrackingCallbacks {

    /** Gets the events of the tracking service, on the main thread. */
    interface Listener {
        /** The first location after the listener was registered or the service started. */
        fun onInitialLocation(location: Location)

        fun onTrackStarted(trackId: Long)

        /** A new location with the orientation derived from it. */
        fun onLocationUpdate(location: Location, oriData: Orientation)

        /** A navigation step was computed for the last location. */
        fun onTrackingUpdate(update: NavigationUpdateInfo)

        /** The point of the navigated route that is followed now. */
        fun onRoutePoint(point: RoutePoint)

        /** The state bit mask changed from [first] to [second]. */
        fun onStateChanged(first: Int, second: Int)

        /** A new location while following a route; [endReached] once the route's end is reached. */
        fun onRouteLocation(location: Location, oriData: Orientation, endReached: Boolean)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun register(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun unregister(listener: Listener) {
        listeners.remove(listener)
    }

    fun isEmpty(): Boolean = listeners.isEmpty()

    fun forEach(action: (Listener) -> Unit) {
        for (l in listeners) action(l)
    }
}
