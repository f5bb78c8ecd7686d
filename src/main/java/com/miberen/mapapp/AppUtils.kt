/*
 * Gathers app-wide helpers in a single object: storage folders, license and upgrade checks, dialog
 * launching, intents for routes and links, and conversion of coordinate-system codes. Most folder
 * helpers find their parent folder through getRootStorageDir. On first use, that method saves the
 * chosen root in the default shared preferences and reuses the saved path afterwards. Three
 * private flags live in the object for the life of the process: a remembered positive license
 * check, a busy marker that only callers set, and a guard that skips new cache clears while a
 * deletion runs. Upgrade dialogs are UpgradeDialogFragment instances, and their arguments decide
 * what the positive button does.
 */
package com.miberen.mapapp

import AppRes.BoolResources
import AppRes.CommonStrings
import app.bulkdownload.WaypointStore
import app.search.SearchResult
import app.ui.ConfirmDialog
import app.util.DialogHelper
import app.util.ErrorTextResolver
import app.util.FileUtils
import app.util.logStacktrace
import geo.GeoPoint
import geo.GeoPoint2
import geo.Waypoint
import location.DefaultLocationProvider
import locationprovider.LocationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager

object AppUtils {

    /**
     * Only ever set to true, and only after a successful license query. A licensed result is then
     * reused for the rest of the process, while an unlicensed result is queried again on every
     * call.
     */
    private var licenseChecked = false

    /**
     * Read through isBusy and written only through setBusy; nothing in this object sets it on its
     * own.
     */
    private var busy = false
    /**
     * True while the coroutine started by clearCacheDir is deleting, so further calls return
     * without starting another deletion.
     */
    private var cacheCopying = false

    private fun showUpgradeDialog(activity: FragmentActivity, msg: String?) {
        val df = UpgradeDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        if (msg != null) args.putString("msg", msg)
        df.arguments = args
        DialogHelper.show(activity, df)
    }

    /**
     * The "no" argument makes the fragment's positive button call startPurchase with this id
     * instead of opening the purchase page; showUpgradeDialog leaves it out.
     */
    private fun showDialogFragment(fm: FragmentManager, msg: String, id: Int) {
        val df = UpgradeDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        args.putInt("no", id)
        args.putString("msg", msg)
        df.arguments = args
        DialogHelper.showInFragmentManager(fm, df)
    }

    /**
     * Private. use checkWriteStoragePermission instead
     */
    private fun showStoragePermissionRationale(ctx: Context, fm: FragmentManager, actionId: Int) {
        // The negative button is hidden, and the request code travels as the dialog's "action"
        // argument.
        val cd = ConfirmDialog().also {
            it.arguments = Bundle().also { args ->
                args.putString("title", ctx.getString(R.string.app_permission_write_storage_title))
                args.putCharSequence("msg_cs", ctx.getText(R.string.app_permission_write_storage_rationale))
                args.putBoolean("bt.neg.visible", false)
                args.putInt("action", actionId)
            }
        }
        DialogHelper.showInFragmentManager(fm, cd)
    }


    /**
     * Make sure the point on the route is of type GeoPoint.
     *
     * @param point The point to check.
     * @return A GeoPoint.
     */
    private fun asRoutePoint(point: GeoPoint2): GeoPoint {
        return when (point) {
            is GeoPoint -> point
            else -> {
                // Other point types are copied into a new GeoPoint; a Waypoint's name is carried
                // over as the "name" tag so it is not lost in the copy.
                val gp = GeoPoint(point)
                if (point is Waypoint) {
                    gp.putTag("name", point.name)
                }
                gp
            }
        }
    }

    /**
     * Unlike getOrCreateSubdir, this places the folder directly under the app's external files
     * folder, not under the root stored in preferences.
     */
    private fun getExternalSubdir(ctx: Context, type: String): File? {
        val extRootDir = ctx.getExternalFilesDir(null)
        val dataDir = File(extRootDir, type)
        if (!dataDir.exists()) {
            dataDir.mkdir()
        }
        return dataDir
    }

    fun getTracksDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "tracks")
    }

    /**
     * Returns -1 when the package manager cannot find this app's own package; the deprecated
     * versionCode field is read, hence the suppression.
     */
    @Suppress("DEPRECATION")
    fun getVersionCode(ctx: Context): Int {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pi.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.logStacktrace()
            -1
        }
    }

    /**
     * Falls back to the localized "not available" text both when the lookup fails and when the
     * package has no version name.
     */
    fun getVersionName(ctx: Context): String {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pi.versionName ?: ctx.getString(CommonStrings.version_not_available)
        } catch (e: PackageManager.NameNotFoundException) {
            e.logStacktrace()
            ctx.getString(CommonStrings.version_not_available)
        }
    }

    fun getWaypointsDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "waypoints")
    }

    /**
     * Returns null when the "wps" extra is absent, so callers can tell a missing list from an
     * empty one.
     */
    fun getWaypointsFromIntent(intent: Intent): ArrayList<Parcelable>? {
        return if (intent.hasExtra("wps")) intent.getParcelableArrayListExtra("wps") else null
    }

    fun getPurchaseHandler(application: Application): MapExtension? {
        val layerProvider = MapSettings.getSpecifics(application.applicationContext)
        return layerProvider?.createDownloader(application)
    }

    fun showPurchaseDialog(activity: FragmentActivity) {
        val layerProvider = MapSettings.getSpecifics(activity)
        val app = activity.application
        val ext = layerProvider.createDownloader(app)
        // Nothing happens when the created downloader is not a PurchasableProduct.
        if (ext is PurchasableProduct) ext.openPurchaseUri(activity, layerProvider.getDataUri())
    }

    fun hasGpsFeature(ctx: Context): Boolean {
        return ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    /**
     * Whether a task is flagged as running.
     *
     * @return `true` if a task is flagged as running.
     */
    fun isBusy(): Boolean {
        return busy
    }

    fun isPackageInstalled(ctx: Context, packageName: String): Boolean {
        return try {
            ctx.packageManager.getPackageInfo(packageName, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Checks the license; a positive result is remembered.
     */
    fun isProVersion(application: Application): Boolean {
        if (licenseChecked) {
            return true
        }

        val app = application
        val ctx = app.applicationContext
        val layerProvider = MapSettings.getSpecifics(ctx)
        val ext = layerProvider.createDownloader(app)
        val result = ext.isLicensed(ctx)
        if (result) licenseChecked = true
        return result
    }

    /**
     * Opens the store listing, falling back to the description url.
     */
    fun openStoreListing(activity: FragmentActivity) {
        val layerProvider = MapSettings.getSpecifics(activity)
        try {
            // Opens the data URI of the current map specifics. On any failure, such as no app
            // handling it, the description text is opened as a web address instead, and nothing is
            // shown if that is null.
            activity.startActivity(Intent(Intent.ACTION_VIEW, layerProvider.getDataUri()))
        } catch (e: Exception) {
            e.logStacktrace()
            val url = layerProvider.getDescription()
            if (url != null) {
                openUrl(activity, url)
            }
        }
    }

    fun openUrl(activity: FragmentActivity, urlString: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(urlString)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.logStacktrace()

            // When no activity can show the address, the error text resolved from the exception is
            // shown in a confirm dialog.
            val cd = ConfirmDialog().also {
                it.arguments = Bundle().also { args ->
                    args.putString("title", activity.getString(CommonStrings.error_title))
                    args.putString("msg", ErrorTextResolver.getErrorText(e, activity))
                }
            }
            DialogHelper.show(activity, cd)
        }
    }

    /**
     * Set an indicator if a task is running.
     *
     * @param b `true` to indicate a running task.
     */
    fun setBusy(b: Boolean) {
        busy = b
    }

    fun showFiveDayDialog(fragAct: FragmentActivity) {
        // The numbers 5 and 10 are format arguments of the string resources; both dialogs use the
        // variant without the "no" argument, which opens the purchase page.
        showUpgradeDialog(fragAct, fragAct.getString(R.string.dlg_upgrade_trial_expired, 5))
    }

    fun showTenDayDialog(fragAct: FragmentActivity) {
        showUpgradeDialog(fragAct, fragAct.getString(R.string.dlg_upgrade_waypoint_limit, 10))
    }

    fun showDefaultUpgradeDialog(activity: FragmentActivity) {
        showUpgradeDialog(activity, null)
    }

    fun showDefaultMessageDialog(activity: FragmentActivity, id: Int) {
        val msg = activity.getString(R.string.dlg_upgrade_msg)
        showMessageDialog(activity, msg, id)
    }

    private fun showMessageDialog(activity: FragmentActivity, msg: String, id: Int) {
        val fm = activity.supportFragmentManager
        showDialogFragment(fm, msg, id)
    }

    /**
     * Start the route calculation between two points.
     *
     * @param startPoint Start point.
     * @param endPoint End point.
     */
    fun startRouteCalculation(activity: FragmentActivity, startPoint: GeoPoint2, endPoint: GeoPoint2) {
        // Both ends are converted to GeoPoint, so the "agPoints" extra holds a list of two points
        // of one type, start first.
        val points = arrayListOf(asRoutePoint(startPoint), asRoutePoint(endPoint))

        val i = Intent(activity, MapSettings.getSpecifics(activity).getMapActivityClass()).also {
            it.action = Intent.ACTION_VIEW
            // SINGLE_TOP lets a map activity already on top receive this intent through
            // onNewIntent rather than having a second instance created.
            it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            it.putExtra("com.miberen.view.what", "calc_route")
            it.putExtra("agPoints", points)
        }

        activity.startActivity(i)
    }


    fun toPointOfInterest(ctx: Context, p: SearchResult?): Waypoint? {
        if (p == null) return null

        // results of type 1 refer to a stored waypoint
        if (p.getType() == 1) {
            val ws = WaypointStore.getOrCreate(ctx)
            return ws.getWaypoint(p.getItemId())
        }

        // Builds a new Waypoint stamped with the current time. Its name becomes the description
        // when the result's name is null or blank, and an empty string when the description is
        // null too.
        val poi = Waypoint(p.name,
                           p.latitude,
                           p.longitude,
                           System.currentTimeMillis(),
                           12).also {
            val n = p.name
            it.name = if (n.isNullOrBlank()) p.description ?: "" else n
        }
        return poi
    }

    /**
     * Check if the permission to write to the external storage was granted
     *
     * @param activity The hosting activity.
     * @param fm The fragment manager to be used to show the rationale if necessary.
     * @param writeStorageRequestCode The request code to be used for requesting the permission.
     * @return `true` if the permission is granted, false otherwise.
     */
    fun checkWriteStoragePermission(activity: Activity, fm: FragmentManager, writeStorageRequestCode: Int): Boolean {
        // Returns true only when the permission is already granted. Otherwise it returns false at
        // once and either shows the rationale dialog or asks the system directly. The user's
        // answer arrives later through the activity's permission-result callback with
        // writeStorageRequestCode, so callers must retry the write then.
        return if (ContextCompat.checkSelfPermission(activity,
                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionRationale(activity, fm, writeStorageRequestCode)
            } else {
                ActivityCompat.requestPermissions(activity,
                                                  arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                                  writeStorageRequestCode)
            }
            false
        }
    }

    /**
     * Whether the app is not licensed and at least 10 waypoints are stored already.
     */
    fun shouldShowUpgrade(activity: Activity): Boolean {
        val application = activity.application
        return if (!isProVersion(application)) {
            val ws = WaypointStore.getOrCreate(activity)
            // Example: with 9 stored waypoints this is false, and with 10 it is true; licensed
            // installs always get false.
            ws.countAll() >= 10L
        } else {
            false
        }
    }

    /**
     * Show the upgrade dialog if the app is not licensed and at least 10 waypoints are stored already.
     */
    fun checkAndShowUpgrade(fragmentActivity: FragmentActivity): Boolean {
        val application = fragmentActivity.application
        return if (!isProVersion(application)) {
            val ws = WaypointStore.getOrCreate(fragmentActivity.applicationContext)
            // Same test as shouldShowUpgrade, but it opens the store with the application context;
            // returns true only when the dialog was actually shown.
            if (ws.countAll() >= 10L) {
                showTenDayDialog(fragmentActivity)
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    fun clearCacheDir(ctx: Context) {
        // Skips the request while an earlier deletion is still flagged as running.
        if (cacheCopying) return

        val cacheDir = ctx.cacheDir

        // Deletion runs on the IO dispatcher in a new scope not tied to any lifecycle, so this
        // method returns before the files are gone; getAppCacheDir creates its subfolder again if
        // the deletion removed it.
        CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                cacheCopying = true
                FileUtils.deleteRecursively(cacheDir)
            } catch (e: IOException) {
                e.logStacktrace()
            } finally {
                cacheCopying = false
            }
        }
    }


    /**
     * Get the current selected location provider
     *
     * @param ctx      The calling context.
     * @return A location provider.
     */
    fun getLocationProvider(ctx: Context): LocationProvider {
        val appCtx = ctx.applicationContext
        val typeID = getLocationProviderTypeId(ctx)
        val geocoder = MapSettings.getSpecifics(appCtx).getStore()
        // The provider type id from preferences is looked up in the store of the current map
        // specifics; when the store returns no provider, a DefaultLocationProvider bound to the
        // application context is used.
        return geocoder.getProvider(appCtx, typeID) ?: DefaultLocationProvider(appCtx)
    }

    /**
     * The ID of the currently registered location provider.
     *
     * @param ctx The calling context.
     * @return the ID texts.
     */
    fun getLocationProviderTypeId(ctx: Context): String {
        val appCtx = ctx.applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
        // The same default string is used both when the key is missing and when a null is stored.
        return prefs.getString("location_provider_typeid", "ALocationProviderALM") ?: "ALocationProviderALM"
    }

    fun getAppCacheDir(ctx: Context): File {
        val rootDir = ctx.cacheDir
        // A "cache" subfolder of the app's internal cache folder, created on demand; it is not
        // under the root stored in preferences.
        val cacheRootDir = File(rootDir, "cache")
        if (!cacheRootDir.exists()) {
            cacheRootDir.mkdir()
        }
        return cacheRootDir
    }

    /**
     * Each call reads the root again through getRootStorageDir, which also makes sure the root and
     * its .nomedia file exist; only one level is created here with mkdir.
     */
    fun getOrCreateSubdir(ctx: Context, name: String): File {
        val rootDir = getRootStorageDir(ctx)
        val dir = File(rootDir, name)
        if (!dir.exists()) dir.mkdir()
        return dir
    }

    fun getSecondaryExternalDir(ctx: Context): File? {
        val dirs = ctx.getExternalFilesDirs(null)
        // Index 0 is the primary external storage; a second entry means another volume, and with
        // only one entry the result is null.
        if (dirs != null && dirs.size > 1) return dirs[1]
        return null
    }

    fun getBackupDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "backup")
    }

    /**
     * Resolution order: a null layer gives null, and a database path on the layer comes first.
     * Otherwise the cache path names a file in the tile cache, unless it is null or the layer is
     * not cacheable, both of which give null.
     */
    fun getLayerDatabaseFile(ctx: Context, layer: TiledMapLayer?): File? {
        if (layer == null) return null
        val path = layer.database?.path
        return if (path != null) {
            File(path)
        } else {
            val fileName = layer.cachePath ?: return null
            if (layer.isNotCacheable) null else getTileCacheFile(ctx, fileName)
        }
    }

    fun getTileCacheFile(ctx: Context, localName: String): File {
        // Only the path is built here; the tilecache folder is not created.
        return File(getRootStorageDir(ctx), "tilecache/$localName")
    }

    fun getMapFilesDir(ctx: Context): File? {
        return getExternalSubdir(ctx, "mapfiles")
    }

    /**
     * Maps four supported EPSG codes to their preference strings, and epsgStringToCode maps them
     * back. Unknown codes give null here and -1 there: 27700 -> "epsg:27700" -> 27700, while 3857
     * -> null.
     */
    fun epsgCodeToString(code: Int): String? {
        return when (code) {
            4326 -> "epsg:4326"
            27700 -> "epsg:27700" //OSGB
            4267 -> "epsg:4267" //NAD27
            4283 -> "epsg:4283" //GDA94
            else -> null
        }
    }

    fun epsgStringToCode(coordRefPrefsString: String): Int {
        return when (coordRefPrefsString) {
            "epsg:4326" -> 4326
            "epsg:27700" -> 27700 //OSGB
            "epsg:4267" -> 4267 //NAD27
            "epsg:4283" -> 4283 //GDA94
            else -> -1
        }
    }

    fun getMapsforgeDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "mapsforge")
    }

    /**
     * Builds a store link for the store set in MapProvider.INSTANCE, mostly from this app's
     * package name; forWeb changes the result only in the second and third branches, and the
     * others ignore it.
     */
    fun getAppStoreUrl(ctx: Context, forWeb: Boolean = false): String {
        val sb = StringBuilder()
        when (MapProvider.INSTANCE.store) {
            MapStore.AMAZON -> {
                sb.append("https://www.amazon.com/gp/mas/dl/android?p=")
                sb.append(ctx.applicationContext.packageName)
            }
            MapStore.GOOGLE -> {
                sb.append(if (forWeb) "https://play.google.com/store/apps/details?id=" else "market://details?id=")
                sb.append(ctx.applicationContext.packageName)
            }
            MapStore.HUAWEI -> {
                if (forWeb) {
                    sb.append("https://appgallery.huawei.com/#/app/C100087819")
                } else {
                    sb.append("appmarket://details?id=")
                    sb.append(ctx.applicationContext.packageName)
                }
            }
            MapStore.XIAOMI -> {
                sb.append("market://details?id=com.miberen.sovietmaps.free.mi")
                sb.append(ctx.applicationContext.packageName)
            }
        }
        return sb.toString()
    }

    fun clampScale(scale: Float, scaleHigh: Int): Float {
        // Rounds down to the nearest half step, then limits the result to the range 1..scaleHigh.
        // Example: 2.3 -> floor(4.6)=4 -> 2.0; 0.7 -> 0.5, raised to 1.0; with scaleHigh 4, 5.8 ->
        // 5.5, lowered to 4.0.
        return min(scaleHigh.toDouble(), max(1.0, floor((scale * 2).toDouble()) / 2)).toFloat()
    }

    fun getRoutesDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "routes")
    }

    fun getRootStorageDir(context: Context): File {
        // The application context is preferred when available, so preferences and the external
        // folder are not tied to a short-lived activity.
        var myCtx = context
        if (myCtx.applicationContext != null) {
            myCtx = context.applicationContext
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(myCtx)
        val rootPath = prefs.getString("sdcard.cache.root", null)

        val rootDir: File
        // On first use, the external files folder is chosen, or the shared external storage root
        // if that folder is unavailable. Its absolute path is saved, so later calls keep returning
        // that path even if the default would differ.
        if (rootPath == null) {
            rootDir = myCtx.getExternalFilesDir(null) ?: Environment.getExternalStorageDirectory()
            val edit = prefs.edit()
            edit.putString("sdcard.cache.root", rootDir.absolutePath)
            edit.apply()
        } else {
            rootDir = File(rootPath)
        }

        // Only the last level is created with mkdir; parent folders are not created.
        if (!rootDir.exists()) {
            rootDir.mkdir()
        }

        try {
            // An empty .nomedia file keeps the media scanner from indexing tiles and other files
            // here; a failure to create it is logged and ignored.
            val nomedia = File(rootDir, ".nomedia")
            if (!nomedia.exists()) nomedia.createNewFile()
        } catch (e: IOException) {
            e.logStacktrace()
        }

        return rootDir
    }

    fun getMapPadding(ctx: Context, mapView: MapView, autoComplement: Boolean): Float {
        val res = ctx.resources
        val pad = res.getDimension(R.dimen.map_padding)
        val showComponents = !res.getBoolean(BoolResources.fixed_map_padding)

        // The plain map_padding is used when auto-complement is off or the fixed_map_padding
        // resource is true; otherwise the view width decides.
        return if (!autoComplement || !showComponents) {
            pad
        } else {
            val buttonPad = res.getDimension(R.dimen.map_padding_button)
            val minNecessaryPad = 3 * buttonPad
            // Example: a button padding of 48 needs more than 144. A width of 400 minus 200
            // reserved leaves 200, so the normal padding is returned, while a width of 300 leaves
            // 100 and gives the small padding.
            val availablePad = (mapView as View).width - res.getDimension(R.dimen.map_padding_reserved)
            if (availablePad > minNecessaryPad) {
                res.getDimension(R.dimen.map_padding)
            } else res.getDimension(R.dimen.map_padding_small)
        }
    }

    fun getShapesDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "shapes")
    }

    /**
     * Works like getOrCreateSubdir with the name "tmp".
     */
    fun getTmpDir(ctx: Context): File {
        val rootDir = getRootStorageDir(ctx)
        val dir = File(rootDir, "tmp")
        if (!dir.exists()) dir.mkdir()
        return dir
    }

}
