/*
 * Turns location, orientation and position data into display strings held in LiveData fields that
 * a view can observe. `updateAll` passes each non-null argument to its own private update method,
 * and `onLocationChanged` feeds only the location path. Each path formats its values with the
 * application context and then stores the input as the last value seen. `getCurrentPlace` builds
 * its `Waypoint` from the stored location, so it returns null until a location has arrived.
 */
package app.bottomsheet

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.util.DistanceFormatter
import app.util.UnitFormatter
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.Messages
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.views.UnitLabelRenderer
import geo.Orientation
import geo.Position
import geo.Waypoint
import java.text.DateFormat

class LocationViewModel(app: Application) : AndroidViewModel(app) {

    private val locationFormatter =
        CoordFormatter.createFormatter(getApplication<Application>().applicationContext)

    /**
     * Medium-length date and time in the default locale; used only for `timeText`, from the
     * location's time.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM, DateFormat.MEDIUM
    )

    val coordinatesText = MutableLiveData<String>()
    val providerText = MutableLiveData<String?>()
    val accuracyText = MutableLiveData<String?>()
    val fixDetails = MutableLiveData<String?>()
    val fixDistance = MutableLiveData<String?>()
    val timeText = MutableLiveData<String?>()

    /**
     * A single formatter instance is shared by every `UnitFormatter` call below, for elevation,
     * accuracy and angle alike.
     */
    private val unitFormatter = DistanceFormatter()
    val statusText = MutableLiveData<String?>()
    val satelliteText = MutableLiveData<String?>()

    /**
     * These last seen values are written only by the update methods; `getCurrentPlace` reads
     * `lastLocation`.
     */
    private var lastLocation: Location? = null
    private var lastFix: Position? = null
    private var lastStatus: Orientation? = null

    /**
     * A null fix leaves `fixDetails` and `fixDistance` at their previous values, and `lastFix` is
     * not changed.
     */
    private fun updateFix(fix: Position?) {
        fix?.let {
            val appCtx = getApplication<Application>().applicationContext
            fixDetails.value = app.util.AltitudeLabels.formatAltitudeLabel(appCtx, fix)
            fixDistance.value = UnitFormatter.formatElevation(fix.altitude, unitFormatter)
                .toText(appCtx)
            lastFix = it
        }
    }

    private fun updateLocation(location: Location?) {
        location?.let {
            val appCtx = getApplication<Application>().applicationContext
            coordinatesText.value = locationFormatter.formatLocation(appCtx, location)
            accuracyText.value = UnitFormatter.formatPlusMinus(it.accuracy.toDouble(), unitFormatter)
                .toText(appCtx)
            timeText.value = dateFormat.format(it.time)
            providerText.value = Messages.getString(it.provider)
            lastLocation = it
        }
    }

    /**
     * Unlike the location and fix paths, a null status clears both texts, and `lastStatus` is then
     * set to null.
     */
    private fun updateStatus(status: Orientation?) {
        status?.let {
            val appCtx = getApplication<Application>().applicationContext
            // Shows the formatted azimuth, then " / ", then the compass point derived from the
            // same azimuth.
            statusText.value =
                "${UnitFormatter.formatAngle(it.azimuth.toDouble(), unitFormatter).toText(appCtx)} / ${UnitFormatter.toCompassPoint(it.azimuth)}"

            satelliteText.value = it.describeSource(appCtx) +
                    " (" + UnitLabelRenderer.labelFor(appCtx, it.accuracy) + ")"
        } ?: run {
            statusText.value = null
            satelliteText.value = null
        }
        lastStatus = status
    }

    /**
     * Resolve last known position to a named waypoint.
     */
    fun getCurrentPlace(): Waypoint? {
        // With no location recorded yet, there is no place to resolve.
        val loc = lastLocation ?: return null
        val name = getApplication<Application>().applicationContext.getString(ResourceIdBlockE.currentPlace)
        // The waypoint takes its time from the location's time.
        return Waypoint(name, loc.latitude, loc.longitude, loc.time)
    }

    /**
     * Updates the displayed values with the given data.
     */
    fun updateAll(lastLocation: Location?, lastStatus: Orientation?, lastFix: Position?) {
        // Null arguments are skipped, so the LiveData tied to them keep their earlier values
        // rather than being cleared.
        if (lastLocation != null) updateLocation(lastLocation)
        if (lastStatus != null) updateStatus(lastStatus)
        if (lastFix != null) updateFix(lastFix)
    }

    fun onLocationChanged(location: Location) {
        updateLocation(location)
    }
}
