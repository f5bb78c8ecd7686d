/*
 * Runs the add-waypoint action mode on the map screen, where the user picks a spot under a
 * crosshair and saves it as a waypoint. onCreateActionMode builds the menu, the coordinate bar and
 * a floating save button, then starts a WaypointHandler that keeps the coordinate text current.
 * Saving takes one of two paths: "save now" stores the waypoint at once, while the other save
 * actions may first look up an address in the background and then open an edit dialog with folder
 * choice. Both paths finish the mode, and onDestroyActionMode then restores the map UI. tvType and
 * saveBT are set only in onCreateActionMode, so every other call depends on it having run first.
 */
package app.measure

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import app.bulkdownload.WaypointStore
import app.overlay.CrosshairOverlay
import app.search.PhotonReverseGeocoder
import app.ui.EditWaypointDialog
import app.ui.WaypointDialog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.HttpUtils
import app.util.ScreenUtils
import app.util.ViewAnimations
import strings.StringUtils
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BoolRes
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import geo.GeoPoint
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class WaypointActionModeCallback(private val mapActivity: TileMapActivity) : ActionMode.Callback {

    private val appContext = mapActivity.applicationContext
    private val resources = appContext.resources
    private val inflater = mapActivity.layoutInflater
    private val mapView = mapActivity.mapView
    private val buttonContainer = mapActivity.buttonContainer
    /**
     * One store does both jobs: it hands out the next free waypoint name and it saves waypoints.
     */
    private val stringProvider = WaypointStore.get(appContext)

    /**
     * This is lateinit and assigned in onCreateActionMode, so calling loadPointType or updateType
     * before then throws UninitializedPropertyAccessException.
     */
    private lateinit var tvType: TextView
    private lateinit var saveBT: FloatingActionButton
    /**
     * Both of these stay null when the map controller has no add-waypoint overlay; createWaypoint
     * then falls back to the map center.
     */
    private var updateHandler: WaypointHandler? = null
    private var waypointOverlay: CrosshairOverlay? = null

    private fun onSaveClick(v: View) {
        saveCurrentPosition()
    }

    /**
     * The chooser dialog gets the current map center under the "gpoint" key, not the crosshair
     * position.
     */
    private fun openWaypointChooser(v: View) {
        val currPos = mapView.getMapCenter()
        val dlg = WaypointDialog()
        val b = Bundle()
        b.putParcelable("gpoint", currPos)
        dlg.arguments = b

        DialogHelper.showDialog(mapActivity, dlg)
    }

    /**
     * The HTTP fetch runs on the IO dispatcher and the JSON is parsed back on Main. The waypoint
     * is changed only if a response body arrived and the activity is still alive, but the folders
     * dialog opens in every case.
     */
    private fun saveWaypointWithAddress(wpCreated: Waypoint) {
        mapActivity.showToast(appContext.getString(ResourceIdBlockE.looking_up_address))

        CoroutineScope(Dispatchers.Main).launch {
            val geocoder = PhotonReverseGeocoder()

            val result = withContext(Dispatchers.IO) {
                val location = wpCreated.toLocation()
                HttpUtils().fetch(
                    geocoder.buildUrl(location.latitude, location.longitude),
                    1000,
                    1500
                )
            }
            val data = result.result

            if (data != null && DeviceUtils.isActivityAlive(mapActivity)) {
                try {
                    val json = JSONObject(data)

                    val name = geocoder.parseName(json)
                    val address = geocoder.parseAddress(json)

                    // The geocoded name replaces the generated one only when the parser finds one,
                    // while the title always takes the parsed address.
                    if (name != null) wpCreated.name = name
                    wpCreated.title = address
                } catch (e: JSONException) {
                    ErrorLog.logException(e)
                }

                // If no usable address came back, for example because the JSON was malformed, the
                // name is reset to a fresh free name, even if a geocoded name was set just above.
                if (StringUtils.isBlank(wpCreated.title)) {
                    val baseName = appContext.getString(AppRes.CommonStrings.waypoint)
                    wpCreated.name = stringProvider.nextFreeName(baseName)
                }
            }

            // show folders dlg after the reverse geocoding.
            mapActivity.removeProgressFragment()
            showFoldersDialog(wpCreated)
        }
    }

    /**
     * The dialog receives the waypoint as a parcel. Finishing the add-waypoint mode afterwards
     * triggers onDestroyActionMode, which does the UI cleanup.
     */
    private fun showFoldersDialog(wpCreated: Waypoint) {
        val dlg = EditWaypointDialog()
        val b = Bundle()
        b.putBoolean("show_folders", true)
        b.putParcelable("wp_parc", wpCreated)
        dlg.arguments = b

        DialogHelper.showDialog(mapActivity, dlg)

        val ctrl = mapActivity.interactionController
        ctrl?.getAddWaypointMode()?.finish()
    }

    /**
     * The preferences are read again on each call, so a changed coordinate format shows up on the
     * next call. The label is updated as a side effect.
     */
    private fun loadPointType(): CoordProvider {
        val sp = PreferenceManager.getDefaultSharedPreferences(appContext)
        val coordProvider = CoordFormatter.createFormatterFromPrefs(appContext, sp)
        tvType.text = coordProvider.getCrsName(appContext)
        return coordProvider
    }

    private fun createWaypoint(name: String): Waypoint {
        // by using a crosshair overlay, we take the overlay's center as  waypoint location center
        // of the map view.
        val pt = GeoPoint()
        // The field is copied to a local so that the null check and the isInitialized check apply
        // to the same object.
        val wpOverlay = waypointOverlay
        if (wpOverlay != null && wpOverlay.isInitialized) {
            // The overlay's center pixel is converted to a geographic point, so the waypoint lands
            // under the crosshair even when the crosshair is not at the view center.
            val screenPt = wpOverlay.fillCenter(null)
            mapView.fromPixels(screenPt.x, screenPt.y, pt)
        } else {
            mapView.getMapCenter(pt)
        }

        // The creation time is taken from the current wall-clock milliseconds, and the current
        // zoom level is stored with the point.
        return Waypoint(name, pt.latitude, pt.longitude, System.currentTimeMillis(), mapView.zoomLevel)
    }

    private fun saveCurrentPosition() {
        // When the upgrade prompt is shown, nothing is created.
        if (AppUtils.checkAndShowUpgrade(mapActivity)) return

        val baseName = appContext.getString(AppRes.CommonStrings.waypoint)
        val wpName = stringProvider.nextFreeName(baseName)
        val wpCreated = createWaypoint(wpName)

        // Only devices or builds with the feature go through reverse geocoding. The others go
        // straight to the edit dialog.
        if (FeatureChecker.hasFeature(appContext)) {
            saveWaypointWithAddress(wpCreated)
        } else {
            showFoldersDialog(wpCreated)
        }
    }

    /**
     * This does nothing while no handler exists, that is, outside the mode or when no overlay was
     * found.
     */
    fun updateType() {
        updateHandler?.setCoordProvider(loadPointType())
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ITEM_SAVE -> {
                saveCurrentPosition()
                true
            }

            MENU_ITEM_SAVE_NOW -> {
                // It still returns true, so the click counts as handled even when only the upgrade
                // prompt appears.
                if (AppUtils.checkAndShowUpgrade(mapActivity)) return true
                val pt = createWaypoint(stringProvider.nextFreeName(appContext.getString(AppRes.CommonStrings.waypoint)))
                // Unlike MENU_ITEM_SAVE, this path saves at once with the generated name and opens
                // no dialog. The map is then centered on the new point.
                stringProvider.saveWaypoint(pt)
                mapActivity.centerMap(pt.latitude, pt.longitude)
                val ctrl = mapActivity.interactionController
                ctrl?.getAddWaypointMode()?.finish()
                true
            }

            MENU_ITEM_SHOW_LIST -> {
                try {
                    // The list activity's class name comes from a string resource. If that class
                    // cannot be loaded, the error is logged and the click is reported as
                    // unhandled.
                    val cls = Class.forName(appContext.getString(ResourceIdBlockE.waypoint_list_activity_class))
                    mapActivity.startActivity(Intent(appContext, cls))
                    true
                } catch (e: ClassNotFoundException) {
                    ErrorLog.logException(e)
                    false
                }
            }

            else -> false
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val miWp = menu.add(0, MENU_ITEM_SAVE, 0, ResourceIdBlockE.add_waypoint)
        miWp.setIcon(DrawableIds.ic_add_waypoint)
        val screenSize = ScreenUtils.getScreenLayoutSize(appContext)
        // Tablets and large or extra-large screens keep "add waypoint" on the bar, and smaller
        // screens move it to the overflow menu.
        val wpItemVisibilityFlag =
            if (resources.getBoolean(AppRes.BoolResources.is_tablet) || resources.getBoolean(BoolRes.is_large_screen) ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
            )
                MenuItem.SHOW_AS_ACTION_ALWAYS
            else
                MenuItem.SHOW_AS_ACTION_NEVER
        miWp.setShowAsAction(wpItemVisibilityFlag)

        menu.add(0, MENU_ITEM_SAVE_NOW, 0, ResourceIdBlockE.save_now)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_ITEM_SHOW_LIST, 0, ResourceIdBlockE.show_waypoint_list)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // The inflated bar becomes the mode's custom view. Tapping anywhere on it opens the
        // waypoint chooser.
        val v = inflater.inflate(ResourceIdBlockA.actionmode_add_waypoint, null)
        val coordView = v.findViewById<TextView>(ResourceIds.tv_coords)
        tvType = v.findViewById(ResourceIds.tv_coord_type)
        mode.customView = v
        v.setOnClickListener { openWaypointChooser(it) }

        // The button is inflated against the container only to get its RelativeLayout params
        // (attachToRoot is false). It is then added explicitly, pinned to the bottom-right corner.
        saveBT = inflater.inflate(ResourceIdBlockA.fab_save_waypoint, buttonContainer, false) as FloatingActionButton
        val lp = (saveBT.layoutParams as RelativeLayout.LayoutParams).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        buttonContainer.addView(saveBT, lp)
        ViewAnimations.fadeIn(mapActivity, saveBT)
        saveBT.setOnClickListener { onSaveClick(it) }

        // This must run after tvType is assigned a few lines above.
        val coordProvider = loadPointType()

        val mapCtrl = mapActivity.getMapController()
        // The cast throws if overlay OVERLAY_ADD_WAYPOINT exists but is not a CrosshairOverlay. If
        // the overlay is missing, the result is simply null.
        val wpOverlay = mapCtrl?.getOverlay(OVERLAY_ADD_WAYPOINT) as CrosshairOverlay?

        mapActivity.hideToolbar()
        mapActivity.hideMapHint()
        mapActivity.animateNorthUpButton()
        mapActivity.updateScaleOverlay()
        mapActivity.hideDatafields()

        // Without the overlay, no handler is created, so the coordinate text is never filled in.
        if (wpOverlay != null) {
            updateHandler = WaypointHandler(mapView, wpOverlay, coordProvider, coordView)
            updateHandler?.requestUpdate()

            waypointOverlay = wpOverlay
        }

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Polling stops first, so that no queued update touches the views after the overlay is
        // removed.
        updateHandler?.cancelUpdate()
        updateHandler = null

        mapActivity.getMapController()?.removeOverlay(OVERLAY_ADD_WAYPOINT)
        mapActivity.setupToolbar()
        mapActivity.showMapHint()
        mapActivity.enableCenterTracking()
        mapActivity.showDatafields()

        ViewAnimations.fadeOutAndRemove(appContext, buttonContainer, saveBT)
        // The controller's reference to this mode is cleared, so getAddWaypointMode no longer
        // returns it.
        mapActivity.interactionController?.setAddWaypointMode(null)
    }

    /**
     * Returning false reports that the menu was not changed after creation.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }

    companion object {
        /**
         * These IDs must match the branches in onActionItemClicked. The overlay key is used both
         * to look up the overlay and to remove it.
         */
        private const val MENU_ITEM_SAVE = 101
        private const val MENU_ITEM_SAVE_NOW = 102
        private const val MENU_ITEM_SHOW_LIST = 103

        private const val OVERLAY_ADD_WAYPOINT = 1
    }
}
