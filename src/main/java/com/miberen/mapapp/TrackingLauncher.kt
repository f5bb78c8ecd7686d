/*
 * Gates track recording, waypoint navigation, route following and location following behind
 * location permission, GPS and battery checks, then forwards each request to the bound
 * TrackingService binder. Public entry points such as handleRecordClick, navigateToWaypoint,
 * startRouteById and handleStartRequest run the private permission helpers first. Those helpers
 * return false whenever they have to start a permission request or show a dialog, so the caller
 * stops there instead of calling the binder. Each caller passes its own request code (18 to 21).
 * pendingWaypoint, pendingRouteId and the two hint-dialog flags are shared process-wide state of
 * this singleton object.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import common.CommonStrings
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackRepository
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.navigation.NavRoute
import app.routeimport.RouteImporter
import app.routing.RouteStrings
import app.ui.BackgroundLocationDialogFragment
import app.ui.GpsDialogFragment
import app.ui.LocationPermissionDialog
import app.ui.LocationRationaleDialogFragment
import app.ui.MessageDialogFragment
import app.util.BatteryOptimization
import app.util.BitFlags
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.PermissionHelper

/**
 * Handles everything related to starting, stopping, and managing
 * track recording, GOTO navigation, and routing.
 */
object TrackingLauncher {

    /**
     * Stored before any permission or GPS check, so it still holds the requested waypoint when
     * navigateToWaypoint returns false; it can be written only from inside this object.
     */
    var pendingWaypoint: Waypoint? = null
        private set
    /**
     * -1 until startRouteById runs its checks; it is not updated when the location provider is the
     * mock GPS type, because that path skips the checks.
     */
    var pendingRouteId = -1L
        private set
    /**
     * Set once the battery-optimization hint has been shown and never reset here, so the hint
     * appears at most once while this object lives.
     */
    private var dialogShown = false
    /**
     * Same once-only rule as dialogShown, applied to the background-location hint.
     */
    private var backgroundDialogShown = false

    /**
     * Checks the fine (if GPS is usable) or coarse location permission and requests it if missing.
     * Amazon builds on devices without GPS skip the check.
     */
    private fun requestLocationPermission(activity: FragmentActivity, requestCode: Int): Boolean {
        // Returns true without checking or requesting anything, so callers go straight on to the
        // binder.
        if (MapProvider.INSTANCE.store == MapStore.AMAZON && !AppUtils.hasGpsFeature(activity))
            return true
        val context = activity.applicationContext
        // Asks for fine location only when GPS counts as enabled, and coarse otherwise.
        val permission = if (isLocationEnabled(context)) {
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // Returns false right after starting the request, so the caller must wait for the
        // permission result before retrying.
        return if (ContextCompat.checkSelfPermission(activity, permission) != PERMISSION_GRANTED) {
            // if the permission has not been granted
            PermissionHelper.requestPermission(
                activity,
                permission,
                requestCode
            )
            false
        } else {
            true
        }
    }

    /**
     * In case we really need the permission ACCESS_FINE_LOCATION we can call this.
     * This is necessary in order to record location, etc.
     */
    private fun requestFineLocationPermission(activity: FragmentActivity, requestCode: Int): Boolean {
        // Every branch that does not already hold the permission returns false, whether it asked
        // directly or only showed the explanation dialog.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 29) {
                // The resource flag can force the explanation dialog even when the system would
                // not show a rationale.
                if (!activity.resources.getBoolean(BoolRes.alwaysExplainLocationPermission) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    // no explanation needed, we request the permission
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        requestCode
                    )
                } else {
                    // show explanation dialog
                    val dialog = LocationPermissionDialog()
                    val args = Bundle()
                    // The dialog gets the request code under "reqCode", so the request it makes
                    // can be matched to the caller.
                    args.putInt("reqCode", requestCode)
                    dialog.arguments = args
                    DialogHelper.show(activity, dialog)
                }
                return false
            } else {
                PermissionHelper.requestPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    requestCode
                )
                return false
            }
        } else {
            return true
        }
    }

    /**
     * A provider type equal to the mock GPS id counts as enabled even when the system GPS provider
     * is off. A device without the GPS feature never counts as enabled.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        return if (isMockGpsProvider(context)) {
            true
        } else {
            if (AppUtils.hasGpsFeature(context)) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } else {
                false
            }
        }
    }

    private fun isMockGpsProvider(context: Context): Boolean {
        return AppUtils.getLocationProviderTypeId(context) == "ALocationProviderGPSMouse"
    }

    /**
     * Any existing "dlg.gps" fragment is removed in the same transaction that adds the new one, so
     * only one GPS dialog is shown. showGpsDisabledDialog uses the same tag, so either dialog
     * replaces the other.
     */
    private fun showGpsDialog(activity: FragmentActivity) {
        val fragMan = activity.supportFragmentManager
        val ft = fragMan.beginTransaction()
        val prev = fragMan.findFragmentByTag("dlg.gps")
        if (prev != null) {
            ft.remove(prev)
        }
        GpsDialogFragment().show(ft, "dlg.gps")
    }

    /**
     * Only one step runs per call, in this order: unsaved track points, fine permission, pre-29
     * rationale, battery hint, background hint. Recording starts only when all of them pass. The
     * caller must call again after the user has dealt with whichever screen was shown.
     */
    private fun ensureTrackingPrerequisites(activity: FragmentActivity, boundService: TrackingService.TrackingBinder) {
        // unsaved points of an existing track are handled first
        if (TrackRepository.getDatabase(activity).hasTrackPoints()) {
            val options = ActivityOptionsCompat.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
            activity.startActivity(Intent(activity, UnsavedTrackDataActivity::class.java), options)
        } else if (!hasFineLocationPermission(activity)) {
            // Request code 20 is the one startTrackingIfReady uses too.
            requestFineLocationPermission(activity, 20)
        } else if (Build.VERSION.SDK_INT < 29 && LocationRationaleDialogFragment.shouldShow(activity)) {
            DialogHelper.show(activity, LocationRationaleDialogFragment())
        } else {
            // each of these hint dialogs is shown at most once per process
            if (BatteryOptimization.isBatteryOptimized(activity) && !dialogShown) {
                DialogHelper.show(activity, MessageDialogFragment())
                dialogShown = true
            } else if (!hasBackgroundLocationPermission(activity) && !backgroundDialogShown) {
                DialogHelper.show(activity, BackgroundLocationDialogFragment())
                backgroundDialogShown = true
            } else {
                startTrackingIfReady(activity, boundService)
            }
        }
    }

    /**
     * If unsaved points exist, the dialog is shown instead of finishing the record, so the
     * recording is not finished in that case.
     */
    fun stopTrackingService(activity: FragmentActivity, boundService: TrackingService.TrackingBinder) {
        // if there are points of an unsaved track, ask what to do with them instead of just finishing the record
        try {
            if (TrackRepository.getDatabase(activity).hasTrackPoints()) {
                DialogHelper.show(activity, AddTrackDialogFragment())
            } else {
                boundService.finishTrackRecord()
                Toast.makeText(activity, BlockE.trackRecordFinished, Toast.LENGTH_SHORT).show()
            }
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }
    }

    fun hasFineLocationPermission(activity: FragmentActivity): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
    }

    /**
     * Deletes the track with the given id on the IO dispatcher, then shows the toast and tries to
     * start recording on the main thread. The start only runs after the delete has finished.
     */
    fun openRecordedTrack(frgAct: FragmentActivity, boundService: TrackingService.TrackingBinder, trackId: Long) {
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            withContext(Dispatchers.IO) {
                TrackRepository.getDatabase(frgAct).deleteTrack(trackId)
            }
            Toast.makeText(frgAct, BlockE.trackDeleted, Toast.LENGTH_SHORT).show()
            startTrackingIfReady(frgAct, boundService)
        }
    }

    /**
     * Builds a header plus one bullet line per flag that is set. The first bullet, for flag 128,
     * is preceded by a blank line. For example, flags with only 128 set give the header, then
     * "\n\n• " and the track-recording text. Flags with only 512 set give the header, then a
     * single "\n• " and the GOTO text. If none of the five flags is set, only the nothing-active
     * text is returned.
     */
    fun buildPermissionHint(ctx: Context, flags: Int): String {
        val anyPermissionSet = (BitFlags.hasFlag(flags, 128) ||
                BitFlags.hasFlag(flags, 512) ||
                BitFlags.hasFlag(flags, 1024) ||
                BitFlags.hasFlag(flags, 4096) ||
                BitFlags.hasFlag(flags, 54))
        val sb: StringBuilder

        if (!anyPermissionSet) {
            return ctx.getString(BlockE.hintNothingActive)
        } else {
            sb = StringBuilder(ctx.getString(BlockE.hintActiveHeader))
            if (BitFlags.hasFlag(flags, 128)) {
                sb.append("\n\n\u2022 ").append(ctx.getString(BlockE.hintTrackRecording))
            }
            if (BitFlags.hasFlag(flags, 512)) {
                sb.append("\n\u2022 ").append(ctx.getString(BlockE.hintGoto))
            }
            if (BitFlags.hasFlag(flags, 1024)) {
                sb.append("\n\u2022 ").append(ctx.getString(RouteStrings.hintRouting))
            }
            if (BitFlags.hasFlag(flags, 4096)) {
                sb.append("\n\u2022 ").append(ctx.getString(CommonStrings.hintLocating))
            }
            if (BitFlags.hasFlag(flags, 54)) {
                sb.append("\n\u2022 ").append(ctx.getString(BlockE.hintServiceActive))
            }
        }
        return sb.toString()
    }

    /**
     * The && chain short-circuits left to right. A null binder does nothing. A missing permission
     * starts a request, and GPS is checked only after the permission is held. A disabled GPS shows
     * the GPS dialog.
     */
    fun startTrackingIfReady(ctx: FragmentActivity, boundService: TrackingService.TrackingBinder?) {
        if (boundService != null && requestFineLocationPermission(ctx, 20) && ensureGpsEnabled(ctx)) {
            try {
                boundService.startTrackRecord()
            } catch (e: RemoteException) {
                ErrorLog.logException(e)
            }
        }
    }

    /**
     * Before API 29 there is no separate background permission, so it is reported as granted.
     */
    fun hasBackgroundLocationPermission(ctx: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= 29) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun isGpsProviderEnabled(ctx: Context): Boolean {
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Returns false after showing the GPS dialog, so callers abort and leave it to the user to
     * switch GPS on.
     */
    fun ensureGpsEnabled(ctx: FragmentActivity): Boolean {
        return if (!isGpsProviderEnabled(ctx)) {
            showGpsDialog(ctx)
            false
        } else {
            true
        }
    }

    /**
     * True only when a binder is present, its state does not have flag 1056 (the mask
     * stopOrResumeTracking checks before stopRouting), and reading the state does not throw. A
     * null binder and a RemoteException both yield false.
     */
    fun isIdle(boundService: TrackingService.TrackingBinder?): Boolean {
        return if (boundService != null) {
            try {
                !BitFlags.hasFlag(boundService.state, 1056)
            } catch (e: RemoteException) {
                false.also {
                    ErrorLog.logException(e)
                }
            }
        } else {
            false
        }
    }

    /**
     * Same pattern as isIdle, but tests flag 528, the mask stopOrResumeTracking checks before
     * stopGoto. Again, a null or failing binder gives false.
     */
    fun isNotPaused(boundService: TrackingService.TrackingBinder?): Boolean {
        return if (boundService != null) {
            try {
                !BitFlags.hasFlag(boundService.state, 528)
            } catch (e: RemoteException) {
                false.also {
                    ErrorLog.logException(e)
                }
            }
        } else {
            false
        }
    }

    /**
     * Differs from showGpsDialog only in passing a title and message through the "title" and "msg"
     * arguments.
     */
    fun showGpsDisabledDialog(act: FragmentActivity) {
        val fragMan = act.supportFragmentManager
        val ft = fragMan.beginTransaction()
        val prev = fragMan.findFragmentByTag("dlg.gps")
        if (prev != null) {
            ft.remove(prev)
        }
        val dialog = GpsDialogFragment()
        val args = Bundle()
        args.putString("title", act.getString(BlockE.gpsDisabledTitle))
        args.putString("msg", act.getString(BlockE.gpsDisabledMessage))
        dialog.arguments = args
        dialog.show(ft, "dlg.gps")
    }

    /**
     * Returns false if the activity is null or finishing, if permission or GPS is not ready yet,
     * or if the binder throws. Otherwise it returns whatever startGotoTarget reports.
     */
    fun navigateToWaypoint(activity: FragmentActivity?, boundService: TrackingService.TrackingBinder, wp: Waypoint): Boolean {
        pendingWaypoint = wp
        if (activity != null && !activity.isFinishing) {
            if (!requestFineLocationPermission(activity, 19)) {
                return false
            }
            if (!ensureGpsEnabled(activity)) {
                return false
            }
            try {
                val location = wp.location
                return boundService.startGotoTarget(location.latitude, location.longitude, wp.name, wp.id)
            } catch (e: RemoteException) {
                ErrorLog.logException(e)
                return false
            }
        }
        return false
    }

    /**
     * Result of starting navigation from a route.
     */
    data class StartRouteResult(
        val started: Boolean,
        val routeId: Long? = null,
        val navRoute: NavRoute? = null
    )

    /**
     * Start navigation/route following for a given route ID.
     * Handles permission checks before starting.
     */
    fun startRouteById(ctx: FragmentActivity, boundService: TrackingService.TrackingBinder, checkNeededPermission: Boolean, routeId: Long, cb: (result: StartRouteResult) -> Unit) {
        if (!isMockGpsProvider(ctx)) {
            pendingRouteId = routeId
            if (!requestFineLocationPermission(ctx, 21) || !ensureGpsEnabled(ctx)) {
                cb(StartRouteResult(false))
                return
            }
        }

        val routeDB = RouteDatabase.getDatabase(ctx)
        /**
         * An unknown route id reports failure through the callback and returns.
         */
        val dbRoute = routeDB.getRoute(routeId) ?: run {
            cb(StartRouteResult(false))
            return
        }

        /**
         * The route is computed before starting only when checkNeededPermission is false, the
         * resource flag is on, and the stored route avoids tolls.
         */
        if (!checkNeededPermission && ctx.resources.getBoolean(BoolRes.computeNavRouteBeforeStart) && dbRoute.avoidTolls) {
            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {
                val navRoute = withContext(Dispatchers.Default) {
                    RouteImporter.loadNavigationRoute(ctx, dbRoute, false)
                }
                try {
                    boundService.startNavigation(navRoute)
                    cb(StartRouteResult(true, null, navRoute))
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                    cb(StartRouteResult(false))
                }
            }
        } else {
            try {
                cb(StartRouteResult(boundService.startRouteFromTrack(routeId), routeId))
            } catch (e: RemoteException) {
                ErrorLog.logException(e)
                cb(StartRouteResult(false))
            }
        }
    }

    /**
     * Stop all active tracking: GOTO navigation and route following.
     */
    fun stopOrResumeTracking(boundService: TrackingService.TrackingBinder?) {
        try {
            if (boundService != null) {
                // The state is read once, and both checks use that snapshot, so GOTO and routing
                // are stopped in the same call if both flags are set.
                val state = boundService.state
                if (BitFlags.hasFlag(state, 528)) {
                    boundService.stopGoto()
                }
                if (BitFlags.hasFlag(state, 1056)) {
                    boundService.stopRouting()
                }
            }
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }
    }

    /**
     * Save a newly recorded track.
     */
    fun saveNewTrack(activity: FragmentActivity, trackName: String, trackActivity: String, trackDesc: String, trackId: Long) {
        // A new main-thread scope is created per call; the saving itself is done by the
        // TrackSaveCoroutine block.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch(block = TrackSaveCoroutine(activity, trackName, trackActivity, trackDesc, trackId))
    }

    /**
     * Start or stop location-based following (locate me / tracking follow).
     * Handles permission check, toggle logic, and GPS-disabled dialog.
     */
    fun handleStartRequest(act: FragmentActivity, boundService: TrackingService.TrackingBinder?) {
        if (boundService != null) {
            // Request code 18, and only the fine or coarse permission chosen by
            // requestLocationPermission is needed here, not background access.
            if (requestLocationPermission(act, 18)) {
                try {
                    val state = boundService.state
                    // Acts as a toggle: while state has flag 4108, it stops locate-me; otherwise
                    // it starts following.
                    if (BitFlags.hasFlag(state, 4108)) {
                        boundService.stopLocateMe()
                    } else if (boundService.startFollowing() == 3) {
                        showGpsDisabledDialog(act)
                    }
                } catch (e: RemoteException) {
                    ErrorLog.logException(e)
                }
            }
        }
    }

    /**
     * Handle click on the record button.
     * Returns false if no service is bound or the track limit dialog was shown.
     */
    fun handleRecordClick(ctx: FragmentActivity, boundService: TrackingService.TrackingBinder?): Boolean {
        // The state is read outside a try, so a RemoteException here is not caught by this method.
        if (boundService == null) return false
        val state = boundService.state
        // While state has flag 386 the click stops recording; otherwise it tries to start
        // recording.
        if (BitFlags.hasFlag(state, 386)) {
            stopTrackingService(ctx, boundService)
        } else {
            // Non-pro builds are blocked once five or more tracks exist besides the current one.
            // Example: with 5 other tracks, 5 >= 5 holds, so the dialog is shown and the method
            // returns false.
            if (!AppUtils.isProVersion(ctx.application)
                && TrackRepository.getDatabase(ctx).countTracksExcludingCurrent() >= 5L
            ) {
                AppUtils.showFiveDayDialog(ctx)
                return false
            }
            ensureTrackingPrerequisites(ctx, boundService)
        }
        // True also when ensureTrackingPrerequisites only showed a dialog or screen and recording
        // has not started yet.
        return true
    }
}
