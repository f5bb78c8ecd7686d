package com.miberen.mapapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.bulkdownload.TrackRepository
import app.util.BitFlags
import app.util.ErrorLog

/**
 * Background service for location based work: track recording (points go to the current track,
 * id 64558, of [TrackRepository]), following the own location, GOTO a target and following a
 * stored route. Clients bind it locally ([LocationTracker]) and use the [TrackingBinder]; its
 * [TrackingBinder.state] is a bit mask: 128|2 recording, 2|256 recording paused, 512|16 GOTO,
 * 1024|32 routing, 2048|64 navigation, 4096|4 locating.
 */
class TrackingService : Service(), LocationListener {

    companion object {
        const val STATE_RECORDING = 128 or 2
        const val STATE_PAUSED = 256
        const val STATE_GOTO = 512 or 16
        const val STATE_ROUTING = 1024 or 32
        const val STATE_NAVIGATION = 2048 or 64
        const val STATE_LOCATING = 4096 or 4

        /** Result of [TrackingBinder.startFollowing] when the GPS provider is disabled. */
        const val RESULT_GPS_DISABLED = 3

        const val ACTION_TRACK_SAVED = "com.miberen.mapapp.TRACK_SAVED"

        private const val NOTIFICATION_ID = 160901
        private const val CHANNEL_ID = "tracking"

        private const val MIN_TIME_MS = 1000L
        private const val MIN_DISTANCE_M = 2f
    }

    private val binder = TrackingBinder()

    /** The clients that get the service's events. */
    private val callbacks = TrackingCallbacks()

    private var mState = 0
        set(value) {
            val old = field
            field = value
            if (old != value) callbacks.forEach { it.onStateChanged(old, value) }
        }

    private var lastLocation: Location? = null

    /** True until the first point of a started or resumed recording is recorded. */
    private var newSegment = true

    private var locationUpdatesOn = false

    private var inForeground = false

    private var targetLat = 0.0
    private var targetLon = 0.0
    private var targetName: String? = null
    private var targetId = -1L

    private var routeId = -1L

    private var curTrackId = -1L

    private var distanceTrack = 0.0

    private val stopList = ArrayList<Location>()

    /** Follows the navigated route, null when not navigating. */
    private var navigator: app.navigation.RouteNavigator? = null

    private var lastNavigationUpdate: navigation.NavigationUpdateInfo? = null

    /**
     * The binder handed to the clients.
     */
    inner class TrackingBinder : Binder() {

        val state: Int
            get() = mState

        val trackId: Long
            get() = curTrackId

        /** Altitude of the last location, or null without a location. */
        val altitude: Double?
            get() = lastLocation?.takeIf { it.hasAltitude() }?.altitude

        /** Locations where the recording was paused. */
        val stopLocations: List<Location>
            get() = ArrayList(stopList)

        fun getCurrentLocation(): Location? = lastLocation

        fun getDistanceTrack(): Double = distanceTrack

        fun startTrackRecord() {
            curTrackId = 64558L
            distanceTrack = 0.0
            newSegment = true
            stopList.clear()
            mState = (mState or STATE_RECORDING) and STATE_PAUSED.inv()
            updateLocationRequests()
            callbacks.forEach { it.onTrackStarted(curTrackId) }
        }

        fun pauseTrackRecord() {
            if (!BitFlags.hasFlag(mState, STATE_RECORDING)) return
            mState = (mState and 128.inv()) or STATE_PAUSED
            lastLocation?.let { stopList.add(Location(it)) }
            markSegmentEnd()
        }

        fun resumeTrackRecord() {
            if (!BitFlags.hasFlag(mState, STATE_RECORDING)) return
            newSegment = true
            mState = (mState or STATE_RECORDING) and STATE_PAUSED.inv()
            updateLocationRequests()
        }

        fun finishTrackRecord() {
            if (!BitFlags.hasFlag(mState, STATE_RECORDING)) return
            if (!BitFlags.hasFlag(mState, STATE_PAUSED)) {
                markSegmentEnd()
            }
            mState = mState and (STATE_RECORDING or STATE_PAUSED).inv()
            curTrackId = -1L
            updateLocationRequests()
        }

        fun startGotoTarget(lat: Double, lon: Double, name: String?, id: Long): Boolean {
            if (!isGpsEnabled()) return false
            targetLat = lat
            targetLon = lon
            targetName = name
            targetId = id
            mState = (mState or STATE_GOTO) and STATE_ROUTING.inv()
            updateLocationRequests()
            return true
        }

        fun stopGoto() {
            mState = mState and STATE_GOTO.inv()
            targetName = null
            targetId = -1L
            updateLocationRequests()
        }

        /**
         * Starts following the own location.
         *
         * @return 0 when started, [RESULT_GPS_DISABLED] when the GPS provider is off.
         */
        fun startFollowing(): Int {
            if (!isGpsEnabled()) return RESULT_GPS_DISABLED
            mState = mState or STATE_LOCATING
            updateLocationRequests()
            return 0
        }

        /** Adds a client that gets the service's events; it is told the last location at once. */
        fun registerCallback(listener: TrackingCallbacks.Listener) {
            callbacks.register(listener)
            lastLocation?.let { listener.onInitialLocation(it) }
        }

        fun unregisterCallback(listener: TrackingCallbacks.Listener) {
            callbacks.unregister(listener)
        }

        fun stopLocateMe() {
            mState = mState and STATE_LOCATING.inv()
            updateLocationRequests()
        }

        /**
         * Follows the stored route with the passed id.
         */
        fun startRouteFromTrack(id: Long): Boolean {
            if (id == -1L || !isGpsEnabled()) return false
            routeId = id
            mState = (mState or STATE_ROUTING) and STATE_GOTO.inv()
            updateLocationRequests()
            return true
        }

        fun stopRouting() {
            mState = mState and STATE_ROUTING.inv()
            routeId = -1L
            updateLocationRequests()
        }

        /** Navigates along [navRoute]: each new location is matched against the route. */
        fun startNavigation(navRoute: app.navigation.NavRoute): Boolean {
            if (!isGpsEnabled()) return false
            navigator = app.navigation.RouteNavigator(navRoute)
            targetName = navRoute.getRouteInfo()?.name
            mState = (mState or STATE_NAVIGATION) and STATE_GOTO.inv()
            updateLocationRequests()
            return true
        }

        fun stopNavigation() {
            mState = mState and STATE_NAVIGATION.inv()
            navigator = null
            lastNavigationUpdate = null
            updateLocationRequests()
        }

        /** The point of the navigated route that is followed now, null when not navigating. */
        fun getRoutePoint(): geo.GeoPoint? {
            val nav = navigator ?: return null
            if (!BitFlags.hasFlag(mState, STATE_NAVIGATION)) return null
            val p = nav.getLongitude().currentPoint
            return geo.GeoPoint(p.latitude, p.longitude)
        }

        /** The result of the last navigation step, null before the first one. */
        fun getNavigationUpdate(): navigation.NavigationUpdateInfo? = lastNavigationUpdate

        fun getRouteId(): Long = routeId

        fun getRouteName(): String? = targetName

        /** The GOTO target as a location, or null when no GOTO is active. */
        fun getGotoLocation(): Location? {
            if (!BitFlags.hasFlag(mState, STATE_GOTO)) return null
            return Location("goto").apply {
                latitude = targetLat
                longitude = targetLon
            }
        }

        /** Distance from the last location to the GOTO target in meters, or -1. */
        fun getDistanceToTarget(): Double {
            val l = lastLocation ?: return -1.0
            if (!BitFlags.hasFlag(mState, STATE_GOTO)) return -1.0
            val res = FloatArray(1)
            Location.distanceBetween(l.latitude, l.longitude, targetLat, targetLon, res)
            return res[0].toDouble()
        }

        /** Bearing from the last location to the GOTO target in degrees. */
        fun getBearingToTarget(): Float {
            val l = lastLocation ?: return 0f
            val res = FloatArray(2)
            Location.distanceBetween(l.latitude, l.longitude, targetLat, targetLon, res)
            return res[1]
        }

        fun getCurrentSpeed(): Float = lastLocation?.speed ?: 0f

        /**
         * Applies a changed state: location updates are requested only while a job needs them.
         */
        fun processStateChanges() {
            updateLocationRequests()
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onDestroy() {
        stopLocationUpdates()
        super.onDestroy()
    }

    private fun isGpsEnabled(): Boolean {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun needsLocation(): Boolean {
        val recordingActive = BitFlags.hasFlag(mState, STATE_RECORDING) && !BitFlags.hasFlag(mState, STATE_PAUSED)
        return recordingActive || BitFlags.hasFlag(mState, STATE_GOTO or STATE_ROUTING or STATE_NAVIGATION or STATE_LOCATING)
    }

    private fun updateLocationRequests() {
        if (needsLocation()) {
            startLocationUpdates()
        } else {
            stopLocationUpdates()
        }
        updateForeground()
    }

    /**
     * While a track is recorded the service runs in the foreground (with a notification), so the
     * recording goes on when the app is in the background.
     */
    private fun updateForeground() {
        val recording = BitFlags.hasFlag(mState, STATE_RECORDING)
        if (recording && !inForeground) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.tracking_channel_name), NotificationManager.IMPORTANCE_LOW)
                )
            }
            val n = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.tracking_channel_name))
                .setContentText(getString(R.string.tracking_notification_text))
                .setOngoing(true)
                .build()
            try {
                startForeground(NOTIFICATION_ID, n)
                inForeground = true
            } catch (e: RuntimeException) {
                ErrorLog.logException(e)
            }
        } else if (!recording && inForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            inForeground = false
        }
    }

    /** The notification manager of the app. */
    fun getNotificationManager(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** A builder for a notification on the tracking channel (the channel is created if needed). */
    fun getNotificationBuilder(): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.tracking_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
    }

    /** Tells the app (local broadcast [ACTION_TRACK_SAVED], extra "trackId") that a recorded track was saved. */
    fun broadcastTrackId(trackId: Long) {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(ACTION_TRACK_SAVED).putExtra("trackId", trackId))
    }

    private fun startLocationUpdates() {
        if (locationUpdatesOn) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper())
            locationUpdatesOn = true
        } catch (e: SecurityException) {
            ErrorLog.logException(e)
        } catch (e: IllegalArgumentException) {
            ErrorLog.logException(e)
        }
    }

    private fun stopLocationUpdates() {
        if (!locationUpdatesOn) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm.removeUpdates(this)
        locationUpdatesOn = false
    }

    private fun markSegmentEnd() {
        try {
            TrackRepository.getInstance(applicationContext).markSegmentEnd()
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
    }

    override fun onLocationChanged(location: Location) {
        val prev = lastLocation
        lastLocation = location
        navigator?.let { nav ->
            if (BitFlags.hasFlag(mState, STATE_NAVIGATION)) {
                try {
                    lastNavigationUpdate = nav.updateLocation(applicationContext, location)
                    lastNavigationUpdate?.let { u -> callbacks.forEach { it.onTrackingUpdate(u) } }
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                }
            }
        }
        if (prev == null) {
            callbacks.forEach { it.onInitialLocation(location) }
        }
        if (!callbacks.isEmpty()) {
            val azimuth = if (location.hasBearing() || prev == null) location.bearing else prev.bearingTo(location)
            val ori = geo.Orientation(azimuth, 0, geo.Orientation.Source.GPS_DELTA)
            callbacks.forEach { it.onLocationUpdate(location, ori) }
        }
        if (BitFlags.hasFlag(mState, STATE_RECORDING) && !BitFlags.hasFlag(mState, STATE_PAUSED)) {
            val segPrev = if (newSegment) null else prev
            newSegment = false
            val bearing = if (segPrev != null) segPrev.bearingTo(location) else location.bearing
            if (segPrev != null) {
                distanceTrack += segPrev.distanceTo(location)
            }
            try {
                TrackRepository.getInstance(applicationContext)
                    .recordTrackPoint(location, location.speed, bearing, null)
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }
}
