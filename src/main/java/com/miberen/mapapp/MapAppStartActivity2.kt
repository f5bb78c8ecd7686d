/*
 * Startup screen that gates entry to the map: on a first launch it shows the license dialog, then
 * a cache-root picker, and only then asks MapViewModel to check storage. The view model's
 * progress, message and state LiveData drive the progress bar, the status text and handleResult. A
 * good storage state leads to setupBilling, whose success launches the map activity with recovery,
 * first-start, shortcut and deep-link extras before this activity finishes. Every dialog reports
 * back through the listener callbacks keyed by integer action codes, so a code put into a dialog
 * bundle must match a branch in the button handlers.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import app.ui.CacheRootDialog
import app.ui.CacheRootSelectionDialogFragment
import app.ui.ConfirmDialog
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.ThemeHelper
import com.miberen.mapapp.ui.EdgeToEdge2
import geo.GeoPoint
import java.io.File

class MapAppStartActivity2 : FragmentActivity(), ConfirmDialog.ConfigDialogListener,
    LicenseDialogCallback,
    CacheRootSelectionDialogFragment.FolderSelectListener,
    ActivityCompat.OnRequestPermissionsResultCallback {

    private lateinit var prgBar: ProgressBar
    private lateinit var prgStatusTV: TextView

    private val viewModel by viewModels<MapViewModel>()

    /**
     * Looked up again on each access rather than cached in a field.
     */
    private val defaultPrefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = defaultPrefs

        // Runs before super.onCreate so the chosen night mode is already in force when the layout
        // is first inflated.
        if (!ThemeHelper.isNightResource(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            ThemeHelper.applyThemePreference(prefs)
        }

        super.onCreate(savedInstanceState)

        ErrorLog.initialize(applicationContext)

        // The recovery flag is kept in the view model, which is not recreated with the activity,
        // and is forwarded later by launchMainActivity.
        viewModel.trackingEnabled = intent.getBooleanExtra("recovery_mode", false)

        setContentView(R.layout.map_app_start2)
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(findViewById<ViewGroup>(android.R.id.content))
        }
        // The bar spans 0 to 10 and shows one step at once; later values come only from the view
        // model's progress.
        prgBar = findViewById<ProgressBar>(R.id.progress_bar).apply {
            max = 10
            progress = 1
        }
        prgStatusTV = findViewById(R.id.status_msg)

        // Observers are registered on every creation, so after a recreation the current view model
        // state reaches the new views again.
        viewModel.progress.observe(this) { prgBar.progress = it }
        viewModel.message.observe(this) { prgStatusTV.setText(it) }
        viewModel.state.observe(this) { handleResult(it) }

        // After a recreation the license fragment and view model already exist, so the startup
        // flow is not started a second time.
        if (savedInstanceState == null) {
            // Check if license has been accepted. If not, show the dialog.
            viewModel.layerLoaded = prefs.getBoolean("lic.accepted", false).not()
            if (viewModel.layerLoaded) {
                val fragmentManager: FragmentManager = supportFragmentManager
                val fragment = LicenseDialogFragment()
                // With the key resource set and a non-null config helper, the license fragment
                // opens on the EU ads consent tab and the method returns early; otherwise it falls
                // through to the plain commit below under the same "lic" tag.
                if (resources.getBoolean(R.bool.haskey)) {
                    val configHelper =
                        MapSettings.getSpecifics(applicationContext).createConfigHelper(applicationContext)
                    // check if we're supposed to show the eu ads consent tab.
                    if (configHelper != null) {
                        val bundle = Bundle()
                        bundle.putBoolean("euAdsConsentTab", true)
                        fragment.arguments = bundle

                        fragmentManager.beginTransaction().add(R.id.map_app_start_fragment_holder, fragment, "lic")
                            .commitAllowingStateLoss()
                        return
                    }
                }
                fragmentManager.beginTransaction().add(R.id.map_app_start_fragment_holder, fragment, "lic").commit()
            } else {
                // License already accepted: go straight to the storage check, whose result comes
                // back through the state observer.
                viewModel.checkStorageState()
            }
        }
    }

    /**
     * Called by the state observer; states other than the three below change nothing on screen.
     */
    private fun handleResult(result: MapViewModel.StorageState) {
        when (result) {
            MapViewModel.StorageState.Ok -> {
                setupBilling()
            }

            MapViewModel.StorageState.WarningLowMemory -> {
                val dlg = ConfirmDialog()
                val args = Bundle()
                args.putString("title", getString(R.string.warning))
                args.putString("msg", getString(R.string.warning_low_memory))
                args.putString("bt.pos.txt", getString(R.string.ok))
                args.putString("bt.neg.txt", getString(R.string.cancel))
                // Action 1: the positive button carries on into setupBilling despite low memory,
                // the negative one finishes.
                args.putInt("action", 1)
                dlg.arguments = args
                DialogHelper.showDialog(supportFragmentManager, dlg, true)
            }

            // With a secondary external directory present, the user may choose; without one the
            // selection screen opens directly. For action 3, positive opens the selection and
            // negative goes on to setupBilling.
            MapViewModel.StorageState.ErrorCacheDirNotWritable -> if (AppUtils.getSecondaryExternalDir(this) != null) {
                val f = CacheRootDialog()
                val args = Bundle()
                args.putInt("action", 3)
                args.putString("bt.neg.txt", getString(R.string.cancel))
                args.putString("bt.pos.txt", getString(R.string.manual_change))
                f.arguments = args
                supportFragmentManager.beginTransaction().add(f, "dialog").commitAllowingStateLoss()
            } else {
                openCacheRootSelection()
            }

            else -> {}
        }
    }

    /**
     * Billing has to be set up before the map can open, and each failure ends in a ConfirmDialog
     * with action 5.
     */
    private fun setupBilling() {
        val layerProvider = MapSettings.getSpecifics(this)
        val le = layerProvider.createDownloader(application)
        if (le.isSupported(this)) {
            le.initialize(application, object : MapExtension.ResultCallback {
                override fun onResult(res: MapExtension.Result) {
                    // The result may arrive after the activity started finishing, in which case
                    // neither a dialog nor a new activity is started.
                    if (!isFinishing) {
                        ErrorLog.logWithTag("IAB setup finished with state $res")
                        if (res.state != MapExtension.Result.State.ERROR) {
                            launchMainActivity()
                        } else {
                            // show the dialog...
                            val dlg = ConfirmDialog()
                            val args = Bundle()
                            args.putString("title", getString(R.string.unexpected_error))
                            args.putString("msg", res.message)
                            args.putString("bt.pos.txt", getString(R.string.ok))
                            args.putString("bt.neg.txt", getString(R.string.cancel))
                            // Action 5: positive or neutral finishes, negative retries
                            // setupBilling.
                            args.putInt("action", 5)
                            dlg.arguments = args
                            DialogHelper.showDialog(
                                supportFragmentManager, dlg,
                                true
                            )
                        }
                    }
                }
            })
        } else {
            val dlg = ConfirmDialog()
            val args = Bundle()
            args.putString("title", getString(R.string.unexpected_error))
            args.putString("msg", getString(R.string.error_no_useable_billing_solution))
            args.putString("bt.pos.txt", getString(R.string.ok))
            // No negative button is offered, so the retry branch of action 5 cannot be reached
            // from this dialog.
            args.putBoolean("dlg_cnc", false)
            args.putBoolean("bt.neg.visible", false)
            args.putInt("action", 5)
            dlg.arguments = args
            DialogHelper.showDialog(
                supportFragmentManager, dlg,
                true
            )
        }
    }

    /**
     * The busy flag is cleared first and set again only in recovery mode.
     */
    private fun launchMainActivity() {
        AppUtils.setBusy(false)

        val mainActivity = Intent(this, MapSettings.getSpecifics(this).getMapActivityClass())

        // Marks a first start, meaning the license was shown in this run.
        if (viewModel.layerLoaded) mainActivity.putExtra("frst.strt", true)

        if (viewModel.trackingEnabled) {
            AppUtils.setBusy(true)
            mainActivity.putExtra("recovery_mode", true)
        }

        val action = intent.action
        // A known shortcut action takes precedence, and the data URI is only read when there is no
        // such action.
        if (action != null && ShortcutActions.INSTANCE.actions.contains(action)) {
            mainActivity.putExtra("as_action", action)
        } else {
            // Check also for 'geo:<lat>,<lon>' kind of links
            val dataUri = intent.data
            if (dataUri != null) {
                val scheme = dataUri.scheme

                // e.g. geo:48.21,16.37
                if (scheme != null && scheme.startsWith("geo")) {
                    val uriStr = dataUri.toString()
                    ErrorLog.logWithTag("intent geo: $uriStr")
                    // The first four characters ("geo:") are removed before splitting. For
                    // example, "geo:48.21,16.37" gives "48.21,16.37", which yields lat 48.21 and
                    // lon 16.37, while "geo:48.21,16.37?z=10" leaves "16.37?z=10" for lon.
                    if (uriStr.length > 4) {
                        val latLonStr = uriStr.substring(4)
                        val latLonSpl = latLonStr.split(',')
                        // Fewer than two comma-separated parts means no start location is passed
                        // on.
                        if (latLonSpl.size >= 2) {
                            val lat = latLonSpl[0]
                            val lon = latLonSpl[1]
                            try {
                                val latDbl = lat.toDouble()
                                val lonDbl = lon.toDouble()
                                mainActivity.putExtra(
                                    "map_start_location",
                                    GeoPoint(latDbl, lonDbl)
                                )
                            } catch (e: Exception) {
                                // A part that is not a number, such as "16.37?z=10", is logged,
                                // and the map then opens without a start location.
                                ErrorLog.logExceptionWithTag(e)
                            }
                        }
                    }
                } else {
                    // Check if it's the Go Pro deep link
                    val host = dataUri.host
                    // The deep link needs both the host suffix and "gopro" somewhere in the path.
                    if (host != null && host.endsWith("mapvendor.example")) {
                        val path = dataUri.path
                        if (path != null && path.contains("gopro")) {
                            ErrorLog.logWithTag("Go Pro Deep Link")
                            mainActivity.putExtra("dl_go_pro", "gopro")
                        }
                    }
                }

            }
        }

        // This activity finishes right after the launch, so the back button does not return to the
        // startup screen.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(mainActivity)
        finish()
    }

    /**
     * Action 1 (low memory) cancels startup, while 2, 3 and 5 carry on or retry via setupBilling.
     */
    override fun onNegativeButtonClicked(actionCode: Int, data: Intent?) {
        when (actionCode) {
            1 -> {
                finish()
            }

            2,
            3,
            5 -> {
                setupBilling()
            }
        }

    }

    override fun onDialogCancelled(actionCode: Int) {
        // do nothing
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        if (actionCode == 5) {
            finish()
        }
    }

    /**
     * Closing the license without accepting it ends the app's startup.
     */
    override fun onLicenseClosed() {
        finish()
    }

    override fun onPositiveButtonClicked(actionCode: Int, data: Intent?) {
        when (actionCode) {
            17 -> {
                // Request code 17 is the same as the action code, which onRequestPermissionsResult
                // checks to resume the cache-root dialog.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    actionCode
                )
                return
            }

            1 -> {
                setupBilling()
                return
            }

            5 -> {
                finish()
                return
            }

            2 -> {
                openCacheRootSelection()
                return
            }

            3 -> {
                openCacheRootSelection()
                return
            }
        }
    }

    /**
     * Startup continues in the selection activity, so this one finishes.
     */
    private fun openCacheRootSelection() {
        val i = Intent(this, CacheRootSelectionActivity::class.java)
        startActivity(i)
        finish()
    }

    /**
     * Saving acceptance makes the next fresh start skip the license. The storage check waits until
     * folderSelected.
     */
    override fun onLicenseAccepted() {
        val edit = defaultPrefs.edit()
        edit.putBoolean("lic.accepted", true)
        edit.apply()

        // show cache root dialog
        showCacheRootDialog()
    }

    private fun showCacheRootDialog() {
        val f = CacheRootSelectionDialogFragment()
        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme)
        // The tag is how onRequestPermissionsResult finds this dialog again.
        f.show(supportFragmentManager, "dlg.cache_root")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result, which happens when a request is interrupted, is treated like a denial
        // and finishes the activity whatever the request code.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // permission denied
            finish()
        } else if (requestCode == 17) {
            // permission for dialog granted: fragment is already attached, so we can just tell it to continue from here.
            val f = supportFragmentManager.findFragmentByTag("dlg.cache_root")
            // If the dialog is no longer attached, there is nothing to resume and the grant has no
            // further effect.
            if (f != null) {
                (f as CacheRootSelectionDialogFragment).selectPending()
            }
        }
    }

    /**
     * Stores the chosen root and marks it as picked from the list, then reruns the storage check,
     * whose outcome reaches handleResult.
     */
    override fun folderSelected(cacheRoot: File) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = prefs.edit()
        edit.putString("sdcard.cache.root", cacheRoot.absolutePath)
        edit.putBoolean("cache_selected_from_list", true)
        edit.apply()

        // The check result comes back through the state observer set up in onCreate.
        viewModel.checkStorageState()
    }
}
