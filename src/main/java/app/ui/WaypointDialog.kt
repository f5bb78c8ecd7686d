/*
 * Builds a coordinates dialog from one point. onCreateDialog reads the point and has formatAll
 * render it once for each entry of FORMATS through CoordFormatter. The joined text is both the
 * dialog message and the exact string that the copy button puts on the clipboard.
 */
package app.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.R
import geo.GeoPoint

/**
 * Shows the coordinates of a point (argument "gpoint", a [GeoPoint]) in the coordinate formats
 * of the app, with a button to copy them.
 */
class WaypointDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // If there are no arguments or no "gpoint" entry, gp is null and the text is empty, so the
        // dialog opens with an empty message.
        val gp = arguments?.let { BundleCompat.getParcelable(it, "gpoint", GeoPoint::class.java) }
        val text = if (gp == null) "" else formatAll(ctx, gp)

        return AlertDialog.Builder(ctx)
            .setTitle(R.string.coordinates)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(android.R.string.copy) { _, _ ->
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the text already built, so the clipboard holds exactly what the dialog
                // shows, one format per line.
                cm.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.coordinates), text))
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
            }
            .create()
    }

    /** One line per coordinate format: its name and the formatted point. */
    private fun formatAll(ctx: Context, gp: GeoPoint): String =
        FORMATS.mapNotNull { format ->
            try {
                val provider = CoordFormatter.createFormatterFor(ctx, format, "epsg:4326")
                val name = provider.getCrsName(ctx)
                val coords = provider.formatPoint(gp, ", ")
                // Without a CRS name the line holds only the coordinates, for example "lat, lon"
                // instead of "name: lat, lon".
                if (name.isNullOrBlank()) coords else "$name: $coords"
            } catch (e: Exception) {
                // A format whose formatter throws becomes null and mapNotNull drops its line, so
                // the other formats still show. distinct then merges identical lines.
                null
            }
        }.distinct().joinToString("\n")

    companion object {
        // The order of these entries is the order of the lines in the dialog.
        private val FORMATS = arrayOf(
            "pref_def_coords_latlon",
            "pref_def_coords_latlon.dm",
            "pref_def_coords_latlon.dms",
            "pref_def_coords_utm",
            "pref_def_coords_mgrs"
        )
    }
}
