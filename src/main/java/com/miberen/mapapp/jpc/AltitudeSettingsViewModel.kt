/*
 * Builds the altitude reference choices for a settings screen and keeps the selected one in
 * Compose state, backed by the boolean preference "pkey_ts_alts_in_msl". The constructor reads
 * that preference and the location provider's reference: a WGS84 provider yields two choices, any
 * other provider a single MSL one. selectAltitudeSetting updates the selection and, only when two
 * choices exist, writes the preference and refreshes statusText.
 */
package com.miberen.mapapp.jpc

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import app.util.AltitudeLabels
import com.miberen.mapapp.AltitudeReference
import com.miberen.mapapp.AppUtils

class AltitudeSettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Being a data class, equality includes selected, so two entries with the same label and
     * reference but different flags are unequal.
     */
    data class AltitudeSettingInfo(val label: String, val altitudeReference: AltitudeReference, private val selected: Boolean)

    val altitudeSettings: SnapshotStateList<AltitudeSettingInfo> = mutableStateListOf()
    val selectedSetting: MutableState<AltitudeSettingInfo?> = mutableStateOf(null)

    private val prefs: SharedPreferences

    val statusText = mutableStateOf("")

    init {
        val appContext = app.applicationContext

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        val useMSL = prefs.getBoolean("pkey_ts_alts_in_msl", false)

        // Only a WGS84 provider offers a choice, and the stored preference picks which of the two
        // entries starts selected.
        if (AppUtils.getLocationProvider(appContext).altitudeReference == AltitudeReference.WGS84) {
            val set1 = AltitudeSettingInfo("WGS84", AltitudeReference.WGS84, !useMSL)
            altitudeSettings.add(set1)
            val set2 = AltitudeSettingInfo("MSL (EGM96)", AltitudeReference.MSL, useMSL)
            altitudeSettings.add(set2)
            selectedSetting.value = if (useMSL) set2 else set1
        } else {
            // Any other provider gets one fixed MSL entry, and the stored preference is ignored.
            val set1 = AltitudeSettingInfo("MSL (NMEA)", AltitudeReference.MSL, true)
            altitudeSettings.add(set1)
            selectedSetting.value = set1
        }
        statusText.value = AltitudeLabels.getAltitudeReferenceLabel(appContext)
    }

    fun selectAltitudeSetting(altSetting: AltitudeSettingInfo) {
        this.selectedSetting.value = altSetting
        // With a single entry there is nothing to switch, so the preference and status text stay
        // as they were.
        if (altitudeSettings.size > 1) {
            val inMSL = altSetting.altitudeReference == AltitudeReference.MSL
            prefs.edit().putBoolean("pkey_ts_alts_in_msl", inMSL).apply()
            // The label is recomputed only after the preference write is queued by apply.
            statusText.value = AltitudeLabels.getAltitudeReferenceLabel(getApplication<Application>().applicationContext)
        }
    }

}
