/*
 * Map settings screen: it inflates the map preference XML, then shows each list's chosen entry.
 */
package settings

import android.os.Bundle
import com.miberen.mapapp.XmlRes

class MapPrefsFragment : BaseSummaryPrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(XmlRes.prefs_map)
        updateSummaries(preferenceScreen)
    }
}
