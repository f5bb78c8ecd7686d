/*
 * Shows a grid of diagnostic checks and runs them on a background dispatcher each time the
 * activity resumes or the user picks refresh. loadChecks builds an ordered array of CheckItem
 * objects, and some of them are added only on certain API levels, when online, or by pro status.
 * onResume wraps that array in CheckListAdapter and calls runChecks. When the checks finish,
 * runChecks unlocks clicks and the refresh item, redraws the grid and stores in default shared
 * preferences whether every check passed. Tapping a failed cell calls that check's
 * startResolveAction, and the menu can build a Markdown report from the adapter's items.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.EdgeToEdge2
import com.jakewharton.processphoenix.ProcessPhoenix
import com.miberen.mapapp.CheckItem.CheckResult
import com.miberen.mapapp.CheckItem.CheckStatus
import com.google.android.material.snackbar.Snackbar
import app.ui.ConfirmDialog
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import res.CommonStrings
import shared.SharedAnims
import shared.SharedStrings
import app.util.BatteryOptimization
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.FileUtils
import app.util.LocationProvider2
import app.util.MarkdownBuilder
import app.util.PermissionHelper

/**
 * Also implements RestartPrompt through showRestartDialog; the activity state below is touched
 * only on the main thread, apart from the check objects themselves, which run on the IO
 * dispatcher.
 */
class SystemCheckActivity : BaseLayoutActivity(), RestartPrompt {

    companion object {
        /**
         * Label colors that CheckListAdapter.getView applies once a check has finished; these two
         * are visible outside the class.
         */
        val passedColor = Color.parseColor("#ff689f38")
        val failedColor = Color.parseColor("#ffd55027")
        private val inProgressColor = Color.parseColor("#ff2750d5")
    }

    private lateinit var root: View
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var gridView: GridView
    private lateinit var systemChecksArray: Array<CheckItem>
    /**
     * Starts true so taps and the refresh item stay blocked until the first run completes. If the
     * job is cancelled, the code after withContext never runs, so the flag stays true until a
     * later run finishes.
     */
    private var checksInProgress = true
    /**
     * Handle to the current run, kept so that a new run or onPause can cancel it.
     */
    private var checksJob: Job? = null

    /**
     * Reads the items from gridView.adapter rather than from systemChecksArray, so the report
     * matches whatever adapter onResume or refresh last installed. The cast assumes every item is
     * a BaseSystemCheck.
     */
    private fun buildReport(): String {
        val mdb = MarkdownBuilder()
        mdb.appendHeading("${getString(CommonStrings.appName)} Report")
        mdb.appendParagraph(DateFormatter.formatMillis(System.currentTimeMillis()))
        mdb.appendParagraph("${Build.DEVICE} (${Build.VERSION.SDK_INT})")
        mdb.appendParagraph("")

        val count = gridView.adapter.count

        for (i in 0 until count) {
            val check = gridView.adapter.getItem(i) as BaseSystemCheck
            // One list entry per check: its label name followed by the passed flag as the check
            // last recorded it.
            mdb.appendListItem("${check.label.name} : ${check.passed}", 2)
            // A check that never wrote detailsMsg, such as BatteryOptimizationCheck, falls back to
            // getDetails for this line.
            val details = check.detailsMsg?.name ?: check.getDetails(applicationContext)
            mdb.appendParagraph(details)
            mdb.appendParagraph("")
        }

        return mdb.toString()
    }

    /**
     * The order of adds here is both the grid order and the order in which runChecks runs the
     * checks. Each call creates fresh check objects, so state left by an earlier run is dropped.
     */
    private fun loadChecks() {
        val isProVersion = AppUtils.isProVersion(application)

        val checksList = ArrayList<CheckItem>().apply {
            add(NetworkCheck(this@SystemCheckActivity))
            add(CacheRootPathCheck(this@SystemCheckActivity))
            add(StorageSpaceCheck(this@SystemCheckActivity))
            add(LocationAccessCheck(this@SystemCheckActivity))
            // Background location permission exists only from Android Q, so that check is left out
            // on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(BackgroundLocationCheck(this@SystemCheckActivity))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(NotificationPermissionCheck(this@SystemCheckActivity))
            }
            add(BatteryOptimizationCheck(this@SystemCheckActivity))
            add(ServiceProviderCheck(this@SystemCheckActivity))

            // createExtensions may return null, and then no extension checks are added. An
            // extension that needs the pro version is kept only when isProVersion is true, and
            // every other extension is always kept.
            val settings = MapSettings.getSpecifics(applicationContext)
            settings.createExtensions(application)?.forEach { extension ->
                if (extension.needsProVersion) {
                    if (isProVersion) {
                        add(extension)
                    }
                } else {
                    add(extension)
                }
            }

            // Network state is tested when the list is built, not when the checks run. If the
            // device is offline at onCreate, these two checks stay out of the grid until refresh
            // calls loadChecks again.
            if (FeatureChecker.isOnline(this@SystemCheckActivity)) {
                add(AtlowebCheck(this@SystemCheckActivity))
                add(SystemTimeCheck(this@SystemCheckActivity))
            }

            add(CitiesDatabaseCheck(this@SystemCheckActivity))
        }

        systemChecksArray = checksList.toTypedArray()
    }

    /**
     * Cancels any earlier run before starting, so two runs never update the same check objects at
     * once. Example: 10 checks with 8 passes and 2 failures give Pair(8, 2), a snackbar, and false
     * stored in the preference.
     */
    private fun runChecks(vararg checks: CheckItem) {
        // Resolved once on the calling thread and handed to every check in this run.
        val cacheRootDir = AppUtils.getRootStorageDir(this)

        checksJob?.cancel()
        checksInProgress = true
        // The scope is not tied to the lifecycle; the only cancellation is the explicit cancel in
        // this method and in onPause.
        checksJob = CoroutineScope(Dispatchers.Main).launch {
            // runs every check off the main thread and counts passed / failed ones
            val (_, failed) = withContext(Dispatchers.IO) {
                var passedCount = 0
                var failedCount = 0
                for (check in checks) {
                    // Cancellation is checked only between checks, so a check that is already
                    // running finishes before the loop stops.
                    if (!isActive) break
                    check.runCheck(this@SystemCheckActivity, cacheRootDir)
                    // passed is read straight after runCheck, so the count reflects the status
                    // this run just produced.
                    if (check.passed) passedCount++ else failedCount++
                }
                Pair(passedCount, failedCount)
            }

            // Back on the main thread here, so views and the menu can be touched.
            checksInProgress = false
            // Redraws every visible cell so getView picks up the finished state, colors and icons.
            gridView.invalidateViews()
            // Causes onPrepareOptionsMenu to run again, which re-enables refresh now that
            // checksInProgress is false.
            invalidateOptionsMenu()

            // True only when no check failed. An empty check list also gives failed == 0 and
            // stores true.
            var allCheckPassed = false
            if (failed > 0) {
                Snackbar.make(root, CommonStrings.notAllChecksPassed, Snackbar.LENGTH_LONG)
                    .setAction(android.R.string.ok) {
                        // ignore
                    }.show()
            } else allCheckPassed = true

            val prefs =
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // commit = false writes the value asynchronously with apply rather than blocking the
            // main thread.
            prefs.edit(commit = false) {
                putBoolean("all_syschecks_passed", allCheckPassed)
            }
        }
    }

    /**
     * The positive button restarts the whole app process through ProcessPhoenix, and the negative
     * button only dismisses the dialog.
     */
    override fun showRestartDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(AppStrings.restartMessage)
        builder.setPositiveButton(AppStrings.restartButton) { _: DialogInterface, _: Int ->
            ProcessPhoenix.triggerRebirth(
                applicationContext
            )
        }
        builder.setNegativeButton(android.R.string.ok, null)
        builder.create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppLayouts.systemCheckActivity)
        root = findViewById(ResourceIds.root)

        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(root)
            enableEdgeToEdge()
        }

        viewFlipper = findViewById(ResourceIds.viewFlipper)
        // Child 1 of the flipper is shown until onResume switches to child 0.
        viewFlipper.displayedChild = 1

        gridView = findViewById(android.R.id.list)
        // The empty view is shown while the adapter has no items, including before onResume first
        // sets an adapter.
        gridView.emptyView = findViewById(ResourceIds.emptyView)

        // Only builds the check objects; the adapter is attached and the checks are run in
        // onResume.
        loadChecks()

        // Taps are ignored while a run is active, and only failed checks get a resolve action; a
        // passed check does nothing when tapped.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position: Int, _ ->
            if (!checksInProgress) {
                val check = parent.getItemAtPosition(position) as BaseSystemCheck
                if (!check.passed) {
                    check.startResolveAction(this@SystemCheckActivity, AppUtils.getRootStorageDir(this))
                }
            }
        }

        // Each cell falls in with a delay of 0.2 per column and per row, played when the grid lays
        // out its children.
        val aniController = GridLayoutAnimationController(
            AnimationUtils.loadAnimation(
                this,
                SharedAnims.fallIn
            ), 0.2f, 0.2f
        )
        gridView.layoutAnimation = aniController
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The ids 2, 3 and 4 must match the branches in onOptionsItemSelected and the findItem(2)
        // lookup in onPrepareOptionsMenu.
        menu.add(0, 2, Menu.NONE, R.string.refresh)
        menu.add(0, 3, Menu.NONE, AppStrings.reportMenuTitle)
        menu.add(0, 4, Menu.NONE, R.string.storage_speed_test)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                val intent = Intent(this, ALocationProviderDiagnosticsActivity::class.java)
                startActivity(intent)
                true
            }
            2 -> {
                // Reloading first means the online state, API level and extension list are read
                // again, and brand-new check objects replace the old ones before the run starts.
                loadChecks()
                gridView.adapter = CheckListAdapter(baseContext, layoutInflater, systemChecksArray)
                runChecks(*systemChecksArray)
                true
            }
            3 -> {
                // The report is passed as the "msg" argument of a ConfirmDialog titled "MD
                // Report".
                val report = buildReport()
                val f = ConfirmDialog()
                val args = Bundle()
                args.putString("title", "MD Report")
                args.putString("msg", report)
                f.arguments = args
                DialogHelper.showDialog(this, f)
                true
            }
            4 -> {
                val externalStoragePathIntent = Intent(this, SDCardSpeedTestFragmentActivity::class.java)
                // Hands the root storage directory to the speed test as a file Uri under the
                // "pUri" extra.
                externalStoragePathIntent.putExtra("pUri", Uri.fromFile(AppUtils.getRootStorageDir(baseContext)))
                startActivity(externalStoragePathIntent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // findItem can return null, so the safe call skips the update when item 2 is absent.
        menu.findItem(2)?.isEnabled = !checksInProgress
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 47156, which BackgroundLocationCheck uses, is acted on here; the
        // requests made with code 123 pass through with only the super call.
        if (requestCode == 47156) {
            // An empty result array, as when the request is interrupted, is ignored; only an
            // explicit denial of the first permission opens the app's settings page.
            if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_DENIED) {
                PermissionHelper.openAppSettings(applicationContext)
            }
        }
    }

    override fun onPause() {
        // Cancelled before the activity pauses, so checks stop between items while another screen,
        // such as a settings page a check opened, is in front.
        checksJob?.cancel()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A new adapter over the same check objects and a full rerun on every resume, so returning
        // from a settings screen shows fresh results.
        gridView.adapter = CheckListAdapter(baseContext, layoutInflater, systemChecksArray)
        viewFlipper.displayedChild = 0
        // The spread operator passes the whole array as the vararg parameter.
        runChecks(*systemChecksArray)
    }

    /**
     * Caches a cell's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvTook: TextView
        lateinit var viewswitcher: ViewSwitcher
        lateinit var viewIcon: View
    }

    /**
     * The resource id -1 is never used for inflation, because getView inflates
     * AppLayouts.systemCheckItem itself.
     */
    private class CheckListAdapter(ctx: Context, private val layoutInflater: LayoutInflater, items: Array<CheckItem>)
        : ArrayAdapter<CheckItem>(ctx, -1, items) {

        override fun isEnabled(position: Int) = true

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val result: View
            val holder: ViewHolder
            // A null convertView means a fresh row that needs a new holder; otherwise the holder
            // stored in the recycled row's tag is reused.
            if (convertView == null) {
                val r = layoutInflater.inflate(AppLayouts.systemCheckItem, parent, false)
                holder = ViewHolder().apply {
                    tvLabel = r.findViewById(ResourceIds.tvLabel)
                    tvTook = r.findViewById(ResourceIds.tvTook)
                    viewswitcher = r.findViewById(ResourceIds.viewswitcher)
                    viewIcon = r.findViewById(ResourceIds.viewIcon)
                }
                result = r
                result.tag = holder
            } else {
                result = convertView
                holder = convertView.tag as ViewHolder
            }

            // The label is always refreshed. While a check is in progress, the switcher, icon and
            // details keep whatever the row already showed.
            getItem(position)?.let {check ->
                holder.tvLabel.text = check.getLabel(context)
                if (!check.inProgress) {
                    // Switches to child 1 once the check has finished; the passed flag then picks
                    // the color and the icon passed to getCheckIconResource.
                    holder.viewswitcher.displayedChild = 1
                    if (check.passed) {
                        holder.tvLabel.setTextColor(passedColor)
                        holder.viewIcon.setBackgroundResource(check.getCheckIconResource(true))
                    } else {
                        holder.tvLabel.setTextColor(failedColor)
                        holder.viewIcon.setBackgroundResource(check.getCheckIconResource(false))
                    }
                    holder.tvTook.text = check.getDetails(context)
                }
            }

            return result
        }
    }

    private class NetworkCheck(ctx: Context) :
        BaseSystemCheck(
            ctx, CheckItem.CheckResult(ctx.getString(SharedStrings.network), "Network"),
            "Checking network connection ..."
        ) {
        /**
         * Ok when FeatureChecker reports the device online and Error otherwise, with a matching
         * detailsMsg in both cases; resolving opens the wireless settings.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            val hasNetwork = FeatureChecker.isOnline(activity)
            val details = if (hasNetwork) {
                CheckResult(activity.getString(SharedStrings.successText), "Success")
            } else CheckResult(activity.getString(SharedStrings.noNetwork))
            detailsMsg = details

            return if (hasNetwork) CheckStatus.Ok else CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    private class AtlowebCheck(ctx: Context) :
        BaseSystemCheck(
            ctx, CheckItem.CheckResult(ctx.getString(CommonStrings.atlowebConnection), "Atloweb connection")
        ) {
        /**
         * Fetches the layers URL built for "osm" and parses the reply as JSON. The check is Ok
         * only when isResultOk accepts it. A null reply, a parse failure or any other exception
         * leads to Error.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            try {
                val routeWCl = RouteWebClient
                val result = routeWCl.fetchText(
                    activity,
                    routeWCl.buildLayersUrl(activity.applicationContext, "osm")
                )
                if (result != null) {
                    val json = JSONObject(result)
                    return if (routeWCl.isResultOk(json)) {
                        CheckStatus.Ok
                    } else {
                        CheckStatus.Error
                    }
                }
            } catch (e: Exception) {
                // Exceptions are logged but never copied into detailsMsg, so the report and the
                // cell fall back to getDetails.
                ErrorLog.logExceptionWithTag(e)
            }
            return CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    private class SystemTimeCheck(ctx: Context) :
        BaseSystemCheck(ctx,
            CheckItem.CheckResult(ctx.getString(CommonStrings.systemTime), "System Time"),
            "Checking system date / time ..."
        ) {
        /**
         * Takes the first value that NtpClient.queryTimes returns and subtracts it from the local
         * clock. Example: local 1,000,500 and NTP 1,000,000 give "(Δ 500ms)". The status is Ok
         * whatever the size of the difference; only an IOException gives Error, and other
         * exception types are not caught here.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            return try {
                val client = NtpClient()
                val ntpTimeMsec = client.queryTimes("pool.ntp.org", 10000, 10000)[0]
                val currTimeMsec = System.currentTimeMillis()
                val dateTime = DateFormatter.formatMillis(currTimeMsec)
                val diff = currTimeMsec - ntpTimeMsec
                detailsMsg = CheckResult("$dateTime (Δ ${diff}ms)")
                CheckStatus.Ok
            } catch (e: IOException) {
                ErrorLog.logExceptionWithTag(e)
                CheckStatus.Error
            }
        }

        /**
         * Opens the system date and time settings.
         */
        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
        }
    }

    private class CacheRootPathCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckItem.CheckResult(ctx.getString(AppStrings.cacheRootLabel), "Cache Root Path")) {
        /**
         * Existence is tested before writability, so a missing directory is reported as missing
         * rather than as not writable. On success, detailsMsg holds the absolute path.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            val app = activity.applicationContext
            if (!cacheRootDir.exists()) {
                detailsMsg = CheckResult(app.getString(AppStrings.cacheRootMissing, cacheRootDir.absolutePath),
                    "Not existing: ${cacheRootDir.absolutePath}")
                return CheckStatus.Error
            }
            if (!FileUtils.isWritable(cacheRootDir)) {
                detailsMsg = CheckResult(app.getString(SharedStrings.notWritable),
                    "Not writable: ${cacheRootDir.absolutePath}")
                return CheckStatus.Error
            }
            detailsMsg = CheckResult(cacheRootDir.absolutePath)
            return CheckStatus.Ok
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            // Opens CacheRootSelectionActivity so a different directory can be chosen.
            ctx.startActivity(Intent(ctx, CacheRootSelectionActivity::class.java))
        }
    }

    private class StorageSpaceCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckItem.CheckResult(ctx.getString(SharedStrings.storageLabel))) {
        /**
         * Kept across runs, and it feeds the dialog in startResolveAction. It stays -1 until a run
         * sees a path containing "ext".
         */
        private var blockSize = -1L

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            // Block size is read only when the absolute path contains "ext". For any other path,
            // blockSize keeps its previous value and no detailsMsg is written.
            if (cacheRootDir.absolutePath.contains("ext")) {
                blockSize = StatFs(cacheRootDir.path).blockSizeLong
            }

            if (blockSize != -1L) {
                val msg = activity.getString(SharedStrings.availableSpaceFormat, blockSize)
                detailsMsg = CheckResult(msg)
            }

            // Example: a block size of 4096 gives Ok and 8192 gives Warn. The unset value -1 also
            // gives Ok.
            return if (blockSize <= 4096) {
                CheckStatus.Ok
            } else {
                CheckStatus.Warn
            }
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            val f = ConfirmDialog()
            val b = Bundle()
            // The dialog shows the stored blockSize followed by the bytes-unit string, which is -1
            // if no run has read it.
            b.putString("msg", ctx.getString(CommonStrings.blockSizeInfo, "$blockSize ${ctx.getString(SharedStrings.bytesUnit)}"))
            f.arguments = b
            DialogHelper.showDialog(ctx, f)
        }
    }

    private class LocationAccessCheck(activity: Activity) :
        BaseSystemCheck(
            activity.applicationContext,
            CheckItem.CheckResult(activity.getString(
                SharedStrings.locationAccessLabel), "Location Access")
        ) {
        private var permissionGranted = true

        /**
         * Tests run in a fixed order: GPS provider enabled, then fine-location permission, then
         * (from Android Q) background location. The first failure sets detailsMsg and returns
         * Error. permissionGranted is reset at the start and cleared only on the two permission
         * failures, which decides what startResolveAction does.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            permissionGranted = true
            if (!TrackingLauncher.isGpsProviderEnabled(activity)) {
                val details = activity.getString(AppStrings.locationProviderMissing) + "\n" +
                        activity.getString(AppStrings.locationProviderHint)
                detailsMsg = CheckResult(details, "no location provider enabled")
                return CheckStatus.Error
            } else if (!TrackingLauncher.hasFineLocationPermission(activity)) {
                val details = activity.getString(AppStrings.locationPermissionMissing) + "\n" +
                        activity.getString(AppStrings.locationPermissionHint)
                detailsMsg = CheckResult(details, "no location access permission")
                permissionGranted = false
                return CheckStatus.Error
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    )
                ) {
                    val details = activity.getString(AppStrings.backgroundPermissionMissing)
                    detailsMsg = CheckResult(details)
                    permissionGranted = false
                    return CheckStatus.Error
                }
            }

            // Once every test passes, the details show the last known location in the configured
            // coordinate format, or the success text when no location is known.
            val lastKnownLocation = LocationProvider2.getLastKnownLocation(activity)
            val details = if (lastKnownLocation != null) {
                val fmter = CoordFormatter.createFormatter(activity)
                val disName = fmter.formatLocation(activity, lastKnownLocation)
                CheckResult(disName)
            } else CheckResult(activity.getString(SharedStrings.successText), "Success")
            detailsMsg = details

            return CheckStatus.Ok
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            // A permission failure requests the permissions again with code 123. Otherwise the
            // failure was the disabled provider, and the location source settings are opened.
            if (!permissionGranted) {
                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                } else {
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                ActivityCompat.requestPermissions(ctx, permissions, 123)
                return
            }

            try {
                ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } catch (e: Exception) {
                // If startActivity throws, the exception's message is shown in a toast instead.
                Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private class BackgroundLocationCheck(activity: Activity) :
        BaseSystemCheck(
            activity.applicationContext,
            CheckItem.CheckResult(activity.getString(AppStrings.backgroundLocationLabel))
        ) {
        private var hasBackgroundPermission = true

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            // The result is stored so that startResolveAction requests the permission only while
            // it is missing.
            hasBackgroundPermission = TrackingLauncher.hasBackgroundLocationPermission(activity)

            return if (hasBackgroundPermission) {
                CheckStatus.Ok
            } else CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            if (!hasBackgroundPermission) {
                // Code 47156 is the one that onRequestPermissionsResult acts on, opening app
                // settings when the first result is denied.
                ActivityCompat.requestPermissions(ctx,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 47156)
            }
        }
    }

    private class NotificationPermissionCheck(activity: Activity) :
        BaseSystemCheck(
            activity,
            CheckItem.CheckResult(activity.getString(AppStrings.notificationLabel))
        ) {
        private var permissionGranted = true
        /**
         * POST_NOTIFICATIONS exists only from Android Tiramisu, which matches the version gate in
         * loadChecks.
         */
        private val permissionName = Manifest.permission.POST_NOTIFICATIONS

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            return if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                    activity,
                    permissionName
                )
            ) {
                detailsMsg = CheckResult(activity.getString(SharedStrings.successText), "Success")
                // permissionGranted tracks the last run, so tapping requests the permission only
                // after a failed run.
                permissionGranted = true
                CheckStatus.Ok
            } else {
                detailsMsg = CheckResult(activity.getString(AppStrings.notificationPermissionMissing))
                permissionGranted = false
                CheckStatus.Error
            }
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            if (!permissionGranted) {
                ActivityCompat.requestPermissions(ctx, arrayOf(permissionName), 123)
            }
        }
    }

    private class ServiceProviderCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckItem.CheckResult(ctx.getString(AppStrings.serviceProviderLabel))) {
        /**
         * Ok when MapSettings yields a non-null style provider. detailsMsg is written only on the
         * exception path, with the message falling back from localizedMessage to message to the
         * unknown-error string.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            return try {
                val baseContext = activity.baseContext
                val mapSettings = MapSettings.getSpecifics(baseContext)
                if (mapSettings.getStyleProvider(baseContext) != null) {
                    CheckStatus.Ok
                } else CheckStatus.Error
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
                val message = e.localizedMessage ?: e.message ?: activity.getString(SharedStrings.unknownError)
                detailsMsg = CheckResult(message)
                CheckStatus.Error
            }
        }
    }

    private class BatteryOptimizationCheck(ctx: Context) :
        BaseSystemCheck(
            ctx,
            CheckItem.CheckResult(ctx.getString(AppStrings.batteryOptimizationLabel), "Checking battery optimization")
        ) {

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            // Error while the app is under battery optimization. Resolving calls
            // requestIgnoreBatteryOptimizations, and the next resume reruns the check.
            return if (BatteryOptimization.isBatteryOptimized(activity)) {
                CheckStatus.Error
            } else CheckStatus.Ok
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            BatteryOptimization.requestIgnoreBatteryOptimizations(ctx)
        }
    }

    private class CitiesDatabaseCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckItem.CheckResult(ctx.getString(AppStrings.citiesDatabaseLabel))) {
        /**
         * Ok only when the database holds at least one city. count.toInt() selects the plural form
         * while the original count fills the text.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            val app = activity.applicationContext
            val citiesDb = CityDatabase.getOrCreate(activity.applicationContext)
            val count = citiesDb.countCities()
            detailsMsg = CheckResult(app.resources.getQuantityString(AppPlurals.citiesCount, count.toInt(), count))
            if (count > 0) {
                return CheckStatus.Ok
            } else {
                // With zero cities, trying to open the bundled "cities.db" asset tells whether it
                // can be read. If it cannot, the count text is replaced by a missing-asset
                // message, and the result is Error either way.
                try {
                    app.assets.open("cities.db").close()
                } catch (e: Exception) {
                    detailsMsg = CheckResult("Asset cities.db does not exist!")
                }
            }
            return CheckStatus.Error
        }
    }
}
