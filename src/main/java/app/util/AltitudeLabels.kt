package app.util

import android.content.Context
import androidx.preference.PreferenceManager
import appres.CommonStrings
import com.miberen.mapapp.AltitudeReference
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.ResourceIdBlockE
import geo.Position

/**
 * "Centralize" the methods returning altitude labels.
 *
 */
object AltitudeLabels {

    /**
     * Return a localized string to label a reference system.
     *
     * @return A localized string to label the used altitude refsys.
     */
    fun getAltitudeReferenceLabel(ctx: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return if ("ALocationProviderALM" != prefs.getString("location_provider_typeid", "ALocationProviderALM")
            && AppUtils.getLocationProvider(ctx).altitudeReference == AltitudeReference.MSL
        ) {
            ctx.getString(ResourceIdBlockE.altitudeRefMsl)
        } else {
            if (prefs.getBoolean("pkey_ts_alts_in_msl", false)) ctx.getString(ResourceIdBlockE.altitudeRefMsl) else ctx.getString(
                ResourceIdBlockE.altitudeRefDefault
            )
        }
    }

    fun formatAltitudeLabel(ctx: Context, altitude: Position) : String {
        return "${ctx.getString(CommonStrings.altitude)} (${altitude.refSystem.getLabel(ctx)})"
    }
}
