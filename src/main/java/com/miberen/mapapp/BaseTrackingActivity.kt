/*
 * Base activity that drives a bound tracking service from the action bar and from permission and
 * dialog callbacks. A subclass sets the binder through setTrackingService and then calls
 * populateOptionsMenu with a state bitmask. That mask decides which items appear, and
 * onOptionsItemSelected maps each item id back to a binder call or a list dialog. Permission
 * results for request codes 18 to 21 retry the matching start action once fine location is
 * granted. Confirm-dialog results either start following or delete a stored track.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.RemoteException
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import anim.ResStrings
import app.bulkdownload.TrackRepository
import geo.Waypoint
import kotlinx.coroutines.*
import app.routing.RouteStrings
import stops.StopLocationsDialog
import app.ui.ConfirmDialog
import app.ui.DoNotShowAgainDialog
import app.ui.RouteListFragment
import app.ui.WaypointListFragment
import app.util.BitFlags
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.LocationProvider2
import app.util.MapImporter
import app.util.PermissionHelper

/**
 * The base activity for activities with access to the tracking service.
 */
abstract class BaseTrackingActivity protected constructor() : AppCompatActivity(), ConfirmDialog.ConfigDialogListener,
    ActivityCompat.OnRequestPermissionsResultCallback, AddTrackListener {

    /**
     * Changes only through setTrackingService. Every use goes through ?. or an early return, so
     * any call made while it is null is silently skipped.
     */
    private var trackingService: TrackingService.TrackingBinder? = null
    /**
     * Holds the source submenu from the last populateOptionsMenu call. Subclasses can read it, but
     * only this class replaces it.
     */
    protected var subMenu: SubMenu? = null
        private set
    /**
     * Created on first access and given the application context rather than this activity.
     */
    protected val tileCache: TrackRepository by lazy { TrackRepository.getOrCreate(applicationContext) }

    companion object

    fun getTrackingService(): TrackingService.TrackingBinder? {
        return trackingService
    }

    fun setTrackingService(s: TrackingService.TrackingBinder?) {
        this.trackingService = s
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The wizard helper sees the result first. If it reports the code as handled, none of the
        // cases below run.
        if (com.miberen.mapapp.wizard.PermissionHelper.handleResult(this, requestCode)) return
        // An empty result array is ignored. This also keeps the grantResults[0] read in the else
        // branch within range.
        if (grantResults.size == 0) return
        when (requestCode) {
            // Each of codes 18 to 21 re-runs the action that needed fine location, and only when
            // that permission is reported as granted.
            18 -> if (PermissionHelper.isGranted(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    permissions,
                    grantResults
                )
            ) {
                trackingService?.startFollowing()
            }

            19 -> if (PermissionHelper.isGranted(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    permissions,
                    grantResults
                )
            ) {
                // The target waypoint was stored in TrackingLauncher before the request was made.
                // If none is pending, nothing starts.
                TrackingLauncher.pendingWaypoint?.let { p ->
                    trackingService?.startGotoTarget(p.latitude, p.longitude, p.title, p.id)
                }
            }

            20 -> if (PermissionHelper.isGranted(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    permissions,
                    grantResults
                )
            ) {
                trackingService?.startTrackRecord()
            }

            21 -> if (PermissionHelper.isGranted(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    permissions,
                    grantResults
                )
            ) {
                val pid = TrackingLauncher.pendingRouteId
                // -1 means no route is pending, so the route start is skipped.
                if (pid != -1L) {
                    trackingService?.startRouteFromTrack(pid)
                }
            }

            else -> {
                // Other codes go to the map importer when the first permission was granted. Code
                // 2400 is the exception and is not forwarded.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode != 2400) {
                    MapImporter.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
                }
            }
        }
    }

    /**
     * Four request codes all lead to start following. 35884 is the action code set by
     * showStopDialog, so confirming that dialog runs runCacheSizeTask.
     */
    override fun onPositiveButtonClicked(requestCode: Int, intent: Intent?) {
        when (requestCode) {
            23169,
            23170,
            236575,
            5675345 -> trackingService?.startFollowing()
            35884 -> runCacheSizeTask()
        }
    }

    override fun onNegativeButtonClicked(requestCode: Int, intent: Intent?) {
        // no-op
    }

    override fun onDialogCancelled(actionCode: Int) {
        // no-op
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        // no-op
    }


    /**
     * Builds the group-12 submenu of navigation sources from three mask tests: flags 528, 1056 and
     * 2112. A source whose flag is set gets a checked item; an unset one gets an unchecked start
     * item. The first two start items exclude each other, since each is disabled while the other
     * flag is set. Example: with flags 528 and 2112 set, the menu gets a checked 160910, a
     * disabled 160914 and a checked 160915. Because two sources are active, it also gets a
     * stop-all item, 160916.
     */
    private fun buildSourceSubMenu(menu: Menu, sourceMask: Int): SubMenu {
        val hasGps = BitFlags.hasFlag(sourceMask, 528)
        val hasRoute = BitFlags.hasFlag(sourceMask, 1056)
        val hasTrack = BitFlags.hasFlag(sourceMask, 2112)
        val sourceMenu = menu.addSubMenu(ResourceIdBlockE.nav_menu_title)
        menu.setGroupCheckable(12, true, false)
        // Counts the checked sources. More than one adds the stop-all item below.
        var activeItems = 0
        if (hasGps) {
            val m = sourceMenu.add(12, 160910, 0, ResourceIdBlockE.route_goto)
            m.setIcon(UnitLabelResolver.getUnitsLabel(sourceMask))
            m.isCheckable = true
            m.isChecked = true
            ++activeItems
        } else {
            val m = sourceMenu.add(12, 160911, 0, ResourceIdBlockE.route_goto)
            m.setIcon(UnitLabelResolver.getUnitsLabel(sourceMask))
            m.isCheckable = true
            m.isChecked = false
            m.isEnabled = !hasRoute // when we have a route active, we disable 'my pos goto '
        }
        if (hasRoute) {
            val m = sourceMenu.add(12, 160912, 0, RouteStrings.stop_navigation)
            m.setIcon(UnitLabelResolver.getBearingLabel(sourceMask))
            m.isCheckable = true
            m.isChecked = true
            ++activeItems
        } else {
            val m = sourceMenu.add(12, 160914, 0, ResourceIdBlockE.route_menu_item)
            m.setIcon(UnitLabelResolver.getBearingLabel(sourceMask))
            m.isCheckable = true
            m.isChecked = false
            m.isEnabled = !hasGps // when GPS is active, we disable 'route'
        }
        if (hasTrack) {
            val m = sourceMenu.add(12, 160915, 0, RouteStrings.stop_navigation)
            m.setIcon(UnitLabelResolver.getDistanceLabel(sourceMask))
            m.isCheckable = true
            m.isChecked = true
            ++activeItems
        }
        if (activeItems > 1) {
            val m = sourceMenu.add(12, 160916, 0, ResourceIdBlockE.stop_all_menu_item)
            m.setIcon(DrawableIds.ic_stop)
        }
        // The submenu's own action-bar entry gets an icon chosen from the mask and is always
        // shown.
        val smi = sourceMenu.item
        smi.setIcon(UnitLabelResolver.getAltitudeLabel(sourceMask))
        smi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return sourceMenu
    }

    private fun addLayerMenuItems(menu: Menu, sourceMask: Int) {
        // Without flag 384, a single tracking item 160901 is added and the method returns early.
        // With the flag, a submenu offers resume or pause plus stop.
        if (!BitFlags.hasFlag(sourceMask, 384)) {
            val mi = menu.add(0, 160901, 0, ResourceIdBlockE.tracking_menu_title)
            mi.setIcon(UnitLabelResolver.getAutoSettingLabel(applicationContext, sourceMask))
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return
        }

        val subMenu = menu.addSubMenu(0, 160902, 0, ResourceIdBlockE.tracking_menu_title)

        // Flag 256 chooses resume over pause. toggleRecording reads the same flag from the service
        // state.
        if (BitFlags.hasFlag(sourceMask, 256)) {
            subMenu.add(0, 160906, 0, ResourceIdBlockE.resume_menu_item).setIcon(DrawableIds.ic_resume)
        } else {
            subMenu.add(0, 160904, 0, ResourceIdBlockE.pause_menu_item).setIcon(DrawableIds.ic_pause)
        }

        subMenu.add(0, 160905, 0, ResourceIdBlockE.stop_menu_item)
            .setIcon(DrawableIds.ic_stop)

        val smi = subMenu.item
        smi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        smi.setIcon(UnitLabelResolver.getAutoSettingLabel(applicationContext, sourceMask))
    }

    /**
     * Deletes the track 64558 in the background and shows a toast afterwards.
     */
    private fun runCacheSizeTask() {
        // The delete runs on the IO dispatcher. The toast is shown on the main thread only after
        // the delete has returned.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                tileCache.deleteTrack(64558L)
            }

            val lstTotal = Toast.makeText(this@BaseTrackingActivity, ResourceIdBlockE.stop_confirm_done, Toast.LENGTH_SHORT)
            lstTotal.show()
        }
    }

    /**
     * Stops the goto navigation.
     */
    private fun pauseRecording() {
        // Reached from menu item 160910, the checked item for the flag-528 source.
        try {
            trackingService?.stopGoto()
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }
    }

    /**
     * Stops the navigation.
     */
    private fun resumeRecording() {
        // Reached from menu item 160915, the checked item for the flag-2112 source.
        try {
            trackingService?.stopNavigation()
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }
    }

    /**
     * Stops the routing.
     */
    private fun stopRecording() {
        // Reached from menu item 160912, the checked item for the flag-1056 source.
        try {
            trackingService?.stopRouting()
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }
    }

    protected fun populateOptionsMenu(menu: Menu, sourceMask: Int): Boolean {
        val useGps = AppUtils.hasGpsFeature(this)
        // When MapProvider reports that store and the device lacks a GPS feature, nothing is added
        // and false is returned.
        if (MapProvider.INSTANCE.store == MapStore.AMAZON && !useGps) {
            return false
        }

        // Layer items are added before the source submenu, so they come first in insertion order.
        addLayerMenuItems(menu, sourceMask)
        subMenu = buildSourceSubMenu(menu, sourceMask)
        return true
    }

    private fun notifyTrackingEvent(name: String, activity: String, desc: String, timestamp: Long) {
        TrackingLauncher.saveNewTrack(this, name, activity, desc, timestamp)
    }

    private fun stopTrackingService() {
        try {
            // The binder is passed as it stands and may be null. TrackingLauncher decides what a
            // record click does from it.
            TrackingLauncher.handleRecordClick(this@BaseTrackingActivity, trackingService)
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }
    }

    protected fun toggleRecording() {
        // With no service, the state counts as 0. The flag test then fails and the record-click
        // path runs.
        val state = trackingService?.state ?: 0
        if (BitFlags.hasFlag(state, 256)) {
            trackingService?.resumeTrackRecord()
        } else {
            stopTrackingService()
        }
    }

    fun addWayPoint(wayPoint: Waypoint) {
        // Without a bound service, the waypoint is dropped.
        val s = trackingService ?: return
        TrackingLauncher.navigateToWaypoint(this, s, wayPoint)
    }

    fun showStopDialog() {
        try {
            // The record is finished before the confirm dialog opens, so it stays finished even if
            // the dialog is cancelled.
            trackingService?.finishTrackRecord()
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }

        val confirmDialog = ConfirmDialog()

        val args = Bundle()
        args.putString("title", getString(ResourceIdBlockE.stop_confirm_title))
        args.putString("msg", getString(ResourceIdBlockE.stop_confirm_msg))
        args.putString("bt.pos.txt", getString(ResourceIdBlockE.stop_confirm_title))
        // This action code comes back through onDialogResult, where 35884 runs runCacheSizeTask.
        args.putInt("action", 35884)
        confirmDialog.arguments = args
        DialogHelper.showDialog(this, confirmDialog)
    }

    /**
     * The save dialog of a stopped recording: finishes the record and saves it into the folder.
     */
    override fun onTrackSave(name: String, activity: String, desc: String, folderId: Long) {
        recordWayPoint(name, activity, desc, folderId)
    }

    /**
     * The recording is discarded: finishes the record and deletes its points.
     */
    override fun onTrackCancelled() {
        try {
            trackingService?.finishTrackRecord()
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }
        runCacheSizeTask()
    }

    /**
     * Finishes the current track record and saves it with the given details.
     */
    fun recordWayPoint(name: String, activity: String, desc: String, timestamp: Long) {
        val service = trackingService ?: return
        try {
            service.finishTrackRecord()
            // The save runs only after finishTrackRecord returns. A RemoteException from it skips
            // the save.
            notifyTrackingEvent(name, activity, desc, timestamp)
        } catch (e: RemoteException) {
            ErrorLog.logException(e)
        }
    }

    protected fun showStopLocationsDialog() {
        val stopLocations = trackingService?.stopLocations
        // A null service or an empty list of stop locations ends here without showing a dialog.
        if (stopLocations.isNullOrEmpty()) {
            return
        }
        val dlg = StopLocationsDialog()
        // The service and the locations are handed over through static setters on the dialog
        // class, not through its arguments.
        StopLocationsDialog.setTrackingService(trackingService)
        StopLocationsDialog.setStopLocations(stopLocations)

        DialogHelper.showDialogWithTag(this, dlg, "stopLocsDlg")
    }

    open fun showNotImplemented(id: Long) {
        Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show()
    }

    protected fun showNavWarningDialog() {
        // The same key is passed to the dialog as pref_key, and its checkbox starts unchecked.
        if (DoNotShowAgainDialog.shouldShow(this, "nav_warn_show")) {
            val dlg = DoNotShowAgainDialog()
            val args = Bundle()
            args.putString("title", getString(ResStrings.nav_warning_title))
            args.putCharSequence("msg_cs", getText(RouteStrings.nav_warning_msg))
            args.putBoolean("res.cb.state", false)
            args.putString("pref_key", "nav_warn_show")
            dlg.arguments = args
            DialogHelper.showDialog(this, dlg)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Item ids come from addLayerMenuItems and buildSourceSubMenu. 160901 toggles recording;
        // 160910, 160912 and 160915 end their checked source; 160911 and 160914 open a picker.
        when (item.itemId) {
            160901 -> toggleRecording()
            160904 -> trackingService?.pauseTrackRecord()
            160905 -> stopTrackingService()
            160906 -> trackingService?.resumeTrackRecord()
            160910 -> pauseRecording()
            // The waypoint list opens only if GPS is confirmed enabled. The current location, when
            // known, is passed as orderLoc.
            160911 -> if (TrackingLauncher.ensureGpsEnabled(this)) {
                val wpl = WaypointListFragment()
                LocationProvider2.currentLocation(this)?.let { loc ->
                    val args = Bundle()
                    args.putParcelable("orderLoc", loc)
                    wpl.arguments = args
                }
                DialogHelper.showDialog(this, wpl)
            }

            160912 -> stopRecording()
            160914 -> if (TrackingLauncher.ensureGpsEnabled(this)) {
                val rl = RouteListFragment()
                LocationProvider2.currentLocation(this)?.let { loc ->
                    val args = Bundle()
                    args.putParcelable("orderLoc", loc)
                    rl.arguments = args
                }
                DialogHelper.showDialog(this, rl)
            }

            160915 -> resumeRecording()
            160916 -> TrackingLauncher.stopOrResumeTracking(trackingService)
            else -> return super.onOptionsItemSelected(item)
        }

        // Every matched id is consumed here. Unknown ids go to the superclass instead.
        return true
    }
}
