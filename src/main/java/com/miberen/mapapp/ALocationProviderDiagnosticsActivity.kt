/*
 * Diagnostic screen showing which location provider the app specifics supply and whether it is
 * available. It also shows both location permission states and the provider, time and coordinates
 * of the latest fix. onCreate wires the permission rows and two switches, builds the provider, and
 * starts with every value row showing the not-available text. The updates switch starts or stops
 * tracking and disables the follow switch while tracking is on. Permission results route back
 * through onRequestPermissionsResult, which refreshes the permission rows and, for the tracking
 * request, calls startTracking again.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.miberen.mapapp.view.LabelAndValueView
import common.CommonStrings
import locationprovider.LocationProvider
import app.util.DateFormatter

/**
 * Show some infos about the used Location Provider (if available).
 *
 */
class ALocationProviderDiagnosticsActivity : AppCompatActivity(), LocationProvider.Listener {
    private var locationProvider: LocationProvider? = null
    /**
     * One fixed mode serves both the availability check in onCreate and the provider start.
     */
    private val followMode = LocationProvider.FollowMode.FollowPosition
    /**
     * Shared options object handed to the provider on start; the follow switch changes it.
     */
    private val followOptions = LocationProvider.FollowOptions()
    private lateinit var coordProvider: CoordProvider
    private lateinit var lavLocPermissionFine: LabelAndValueView
    private lateinit var lavLocPermissionCoarse: LabelAndValueView
    private lateinit var lavProvider: LabelAndValueView
    private lateinit var lavTime: LabelAndValueView
    private lateinit var lavLocation: LabelAndValueView

    /**
     * CallBack for when location data has changed.
     */
    override fun onLocationChanged(lastLocation: Location, locations: List<Location>?) {
        // Each fix overwrites the same three rows that setStatusText fills with status messages.
        lavProvider.valueText = Messages.getString(lastLocation.provider)
        lavTime.valueText = DateFormatter.formatMillis(lastLocation.time)
        lavLocation.valueText = coordProvider.formatLocationPoint(lastLocation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ResourceIdBlockA.activity_location_provider_diagnostics)

        // Tapping a permission row requests that permission if it is missing; if it is already
        // granted, the tap opens the system location settings.
        lavLocPermissionCoarse = findViewById<LabelAndValueView>(ResourceIds.lav_loc_permission_coarse).apply {
            setOnClickListener { requestCoarsePermission(this@ALocationProviderDiagnosticsActivity, it) }
        }
        lavLocPermissionFine = findViewById<LabelAndValueView>(ResourceIds.lav_loc_permission_fine).apply {
            setOnClickListener { requestFinePermission(this@ALocationProviderDiagnosticsActivity, it) }
        }
        // Both permission rows must be assigned before this call, since it writes into them.
        updatePermissionStatus()

        val swMapFollow = findViewById<SwitchCompat>(ResourceIds.sw_map_follow)
        swMapFollow.setOnCheckedChangeListener { cb, isChecked ->
            onFollowToggled(this@ALocationProviderDiagnosticsActivity, cb, isChecked)
        }
        findViewById<SwitchCompat>(ResourceIds.sw_location_updates).setOnCheckedChangeListener { cb, isChecked ->
            onLocationSwitchToggled(this@ALocationProviderDiagnosticsActivity, swMapFollow, cb, isChecked)
        }

        lavProvider = findViewById(ResourceIds.lav_provider)
        lavTime = findViewById(ResourceIds.lav_time)
        lavLocation = findViewById(ResourceIds.lav_location)

        // Must come after the three findViewById calls above, because setStatusText writes into
        // those views.
        showUnavailable()

        coordProvider = CoordFormatter.createFormatter(this)

        val specifics = MapSettings.getSpecifics(this)
        // May be null; every later use goes through a safe call, so the name and availability rows
        // then stay unfilled.
        locationProvider = specifics.getStore().createLocationProvider(this, "ALocationProviderALM")

        locationProvider?.let {
            findViewById<LabelAndValueView>(ResourceIds.lav_provider_name).valueText = it.getName()
            findViewById<LabelAndValueView>(ResourceIds.lav_provider_available).valueText =
                it.isAvailable(this, followMode).toString()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result, which the platform delivers when the request interaction is
        // interrupted, is ignored.
        if (grantResults.isEmpty()) return

        when (requestCode) {
            REQUEST_LOC_PERMISSION_COARSE, REQUEST_LOC_PERMISSION_FINE -> updatePermissionStatus()

            // startTracking is called again only when the permission was granted.
            REQUEST_LOCATION -> {
                updatePermissionStatus()
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTracking()
                }
            }
        }
    }

    /**
     * Start tracking the position.
     */
    private fun startTracking() {
        // Only coarse permission is needed to start; fine permission is not checked here.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(
                this@ALocationProviderDiagnosticsActivity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION
            )
            return
        }
        // The status text stays in the rows until the first fix arrives in onLocationChanged.
        setStatusText(getString(StringIds.tracking_started))
        locationProvider?.start(this, this, followMode, followOptions)
    }

    override fun onDestroy() {
        locationProvider?.stop()
        super.onDestroy()
    }

    private fun stopTracking() {
        // After stopping, the rows go back to the not-available text.
        locationProvider?.stop()
        showUnavailable()
    }

    private fun showUnavailable() {
        setStatusText(getString(CommonStrings.not_available))
    }

    private fun updatePermissionStatus() {
        lavLocPermissionCoarse.valueText = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION).toString()
        lavLocPermissionFine.valueText = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION).toString()
    }

    /**
     * Set the status text to the [LabelAndValueView]s.
     *
     * @param valueText The text to set.
     */
    private fun setStatusText(valueText: String) {
        lavProvider.valueText = valueText
        lavTime.valueText = valueText
        lavLocation.valueText = valueText
    }

    companion object {
        /**
         * Request codes that onRequestPermissionsResult uses to tell the three permission requests
         * apart.
         */
        private const val REQUEST_LOCATION = 123

        private const val REQUEST_LOC_PERMISSION_COARSE = 121

        private const val REQUEST_LOC_PERMISSION_FINE = 122
    }

    /**
     * @param permission The permission to check.
     * @return true if permission has been granted.
     */
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns right after requesting; the row is refreshed later through
     * onRequestPermissionsResult.
     */
    private fun requestCoarsePermission(activity: ALocationProviderDiagnosticsActivity, view: View) {
        if (!activity.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOC_PERMISSION_COARSE
            )
            return
        }
        activity.openLocationSettings()
    }

    private fun requestFinePermission(activity: ALocationProviderDiagnosticsActivity, view: View) {
        if (!activity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_LOC_PERMISSION_FINE
            )
            return
        }
        activity.openLocationSettings()
    }

    private fun onFollowToggled(
        activity: ALocationProviderDiagnosticsActivity,
        button: CompoundButton,
        z: Boolean,
    ) {
        // Changes the shared options that startTracking passes to the provider; the switch is
        // enabled only while updates are off.
        activity.followOptions.setMapFollow(z)
    }

    private fun onLocationSwitchToggled(
        activity: ALocationProviderDiagnosticsActivity,
        swMapFollow: SwitchCompat,
        button: CompoundButton,
        z: Boolean,
    ) {
        if (z) {
            activity.startTracking()
        } else {
            activity.stopTracking()
        }
        // The follow switch is usable only while location updates are switched off.
        swMapFollow.isEnabled = !z
    }

    private fun openLocationSettings() {
        // Any exception from startActivity, for example when no app handles the settings action,
        // is shown as a short toast with its message.
        try {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                startActivity(this)
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
