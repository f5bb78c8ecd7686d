package stops

import android.app.AlertDialog
import android.app.Dialog
import android.location.Location
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.TrackingService
import java.util.Date
import java.util.Locale

/**
 * Lists the locations where the track recording was stopped (paused); choosing one starts GOTO
 * navigation to it. The tracking service and the locations are handed over through the static
 * setters before the dialog is shown.
 */
class StopLocationsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val locations = stopLocations
        val timeFormat = DateFormat.getTimeFormat(ctx)
        val labels = locations.map { l ->
            String.format(Locale.US, "%s  %.5f, %.5f", timeFormat.format(Date(l.time)), l.latitude, l.longitude)
        }.toTypedArray()
        return AlertDialog.Builder(ctx)
            .setItems(labels) { _, which ->
                val l = locations[which]
                trackingService?.startGotoTarget(l.latitude, l.longitude, labels[which], -1L)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private var trackingService: TrackingService.TrackingBinder? = null
        private var stopLocations: List<Location> = emptyList()

        @JvmStatic
        fun setTrackingService(service: TrackingService.TrackingBinder?) {
            trackingService = service
        }

        @JvmStatic
        fun setStopLocations(locations: List<Location>) {
            stopLocations = ArrayList(locations)
        }
    }
}
