/*
 * Sets up app-wide behaviour when the process starts: it initialises host redirection, applies the
 * theme, and listens on the in-process broadcast bus for download results. Theme handling hinges
 * on the night-resource check in onCreate. Only when that check passes is the stored theme applied
 * and this object registered as a preference listener, so onSharedPreferenceChanged can only fire
 * in that case; otherwise night mode is forced off. Completed downloads flow from DownloadReceiver
 * into handleDownloadIntent, which subclasses may override. A mapsforge download ends in
 * openLocalRenderedMap starting the add-map screen for the file on disk.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.util.ErrorLog
import app.util.FileUtils
import app.util.ThemeHelper
import java.io.File

/**
 * Base class to handle global/app-wide settings.
 */
abstract class MapAppBase : Application(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Registered only with LocalBroadcastManager, so it receives broadcasts sent inside this
     * process and not system-wide ones.
     */
    private inner class DownloadReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Any other action falls through with no effect, and the failed action is accepted by
            // the filter but does nothing here.
            when (intent.action) {
                "ADOWNLOAD_COMPLETE" -> handleDownloadIntent(intent)
                "ADOWNLOAD_FAILED" -> {
                    // failed downloads are not handled here
                }
            }
        }
    }

    companion object {}

    private fun openLocalRenderedMap(ctx: Context, documentUri: Uri) {
        // A null path is logged as an error, while a path whose file does not exist returns
        // without any log.
        val localFileName = FileUtils.getFilePath(ctx, documentUri)
        ErrorLog.debug("localFileName: $localFileName")
        if (localFileName != null) {
            val localfile = File(localFileName)
            if (localfile.exists()) {
                Intent(ctx, AddLocalRenderedMapActivity::class.java).apply {
                    // The tile cache class is passed by name together with the absolute path, so
                    // the receiving activity can choose how to open the file.
                    putExtra("tc_classname", "com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo")
                    putExtra("fpath", localfile.absolutePath)
                    // NEW_TASK is required because the caller passes the application context, not
                    // an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    ctx.startActivity(this)
                }
            } else return
        } else {
            ErrorLog.error("Unable to get the local path!!!")
        }
    }

    /*
     * Handle the intent to see if the download was of some specific type
     */
    protected open fun handleDownloadIntent(intent: Intent): Boolean {
       // Returns false when there are no extras or the content type is not mapsforge. It returns
       // true for mapsforge once the open is attempted, even if the path could not be resolved.
       val extras = intent.extras ?: return false

        when (extras.getString("contentTypeId")) {
            "mapsforge" -> {
                val uri = Uri.parse(extras.getString("uriString"))
                openLocalRenderedMap(this, uri)
                return true
            }
        }
        return false
    }

    /**
     * Applies the theme setting and registers the download receiver.
     */
    override fun onCreate() {
        super.onCreate()
        app.util.HostRedirect.init(this)

        if (ThemeHelper.isNightResource(applicationContext)) {
            PreferenceManager.getDefaultSharedPreferences(this).apply {
                ThemeHelper.applyThemePreference(this)
                // The application itself is the listener, so theme changes made while the app runs
                // are applied at once.
                registerOnSharedPreferenceChangeListener(this@MapAppBase)
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        IntentFilter().apply {
            addAction("ADOWNLOAD_COMPLETE")
            addAction("ADOWNLOAD_FAILED")
            // The receiver is created inline and stays registered for the life of the process.
            LocalBroadcastManager.getInstance(this@MapAppBase).registerReceiver(DownloadReceiver(), this)
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Only the app_theme key triggers a reapply, and a null preferences object or any other
        // key is ignored.
        if (key == "app_theme" && preferences != null) {
            ThemeHelper.applyThemePreference(preferences)
        }
    }

    override fun onTerminate() {
        // Releases what MapSettings.getSpecifics holds before handing teardown to the superclass.
        MapSettings.getSpecifics(applicationContext).release()
        super.onTerminate()
    }
}
