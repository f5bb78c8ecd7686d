package locationprovider

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.miberen.mapapp.PrefRes

/**
 * Location provider settings (preference `location_provider_typeid`; its summary comes from the XML).
 */
class LocationPreferences : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefRes.prefsGps)
    }
}
