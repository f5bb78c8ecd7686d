/*
 * Root settings screen. After inflating and filling summaries, it removes entries whose conditions
 * fail: layout flavor, route permission, pro status, subscription helper, rating state and tablet
 * mode. It wires the storage-root entry to a dialog in the hosting V11OptionsActivity and binds
 * the coordinate format preferences as the coordinate screen does. A change to cb_custom_locale
 * asks that activity to recreate0.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import app.route.RouteBuilder
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BoolRes
import com.miberen.mapapp.CoordPreferenceListener
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.XmlRes
import com.miberen.mapapp.prefs.V11OptionsActivity

class MainPrefsFragment : BaseSummaryPrefsFragment(), CoordPreferenceListener.PreferenceHost {

    /**
     * Created in onCreatePreferences before any removal or binding uses it.
     */
    private lateinit var prefUtils: CoordPreferenceListener

    private fun isTablet(ctx: Context): Boolean {
        return resources.getBoolean(BoolRes.tablet_mode)
    }

    override fun applyPreferenceValue(
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        prefUtils.showSwitchFormatDialog(this, listPreference, newValue, otherPrefKey, otherVal)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(XmlRes.prefs_main)

        updateSummaries(preferenceScreen)

        val ctx = requireContext()

        prefUtils = CoordPreferenceListener(ctx)
        // Each removal names the root screen key and the key of the entry to drop.
        if (!resources.getBoolean(BoolRes.layout_flavor)) {
            prefUtils.removePreferenceFrom(this, "pref_screen_root", "prefs_tablet")
        }

        if (!RouteBuilder.hasRequiredPermission(requireActivity().application)) {
            prefUtils.removePreferenceFrom(this, "pref_screen_root", "ps_cat_navigation")
        }

        // The pro, subscription and rating removals act on the pref_cat_app category. They are
        // skipped if the screen, the category or the entry is not found.
        val screen = findPreference<PreferenceScreen?>("pref_screen_root")
        this.activity?.let { act ->
            if (!AppUtils.isProVersion(act.application)) {
                findPreference<Preference?>("prefs_restore")?.let { pref ->
                    screen?.findPreference<PreferenceCategory?>("pref_cat_app")?.removePreference(pref)
                }
            }

            // Only a null helper matters. A missing subscription helper removes the subscription
            // entry, while a present one keeps it.
            MapSettings.getSpecifics(ctx).createDownloader(act.application).getSubscriptionHelper()?.let {
                // nothing to do here
            } ?: let {
                removeSubscriptionPref(this, screen)
            }
        }

        // Without SharedPreferences the default is true, so the rating entry is removed as if
        // already rated.
        val appRated = getSharedPreferences2()?.getBoolean("app_rated", false) ?: true
        if (appRated) {
            findPreference<Preference?>("prefscreen_app_rate")?.let { pref ->
                screen?.findPreference<PreferenceCategory?>("pref_cat_app")?.removePreference(pref)
            }
        }

        if (!isTablet(ctx)) {
            prefUtils.removePreferenceFrom(this, "pref_screen_root", "pkey_dataprotection")
        }

        // The summary shows the absolute storage root path. A click opens the storage dialog and
        // returns true to mark the click as handled.
        findPreference<Preference?>("tileCacheRoot")?.let { pref ->
            pref.summary = AppUtils.getRootStorageDir(ctx).absolutePath
            pref.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { preference -> onCacheRootClick(this, preference) }
        }

        val ff = findPreference<Preference?>("pref_def_coord_format")
        val fi = findPreference<Preference?>("pref_def_coord_ref")
        // Binding runs only if both coordinate preferences are still present after the removals
        // above.
        if (ff != null && fi != null) {
            prefUtils.bindPreferences(ff, fi, this)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        // The cast requires the host activity to be a V11OptionsActivity.
        if (key == "cb_custom_locale") {
            (activity as V11OptionsActivity).recreate0()
        }
    }

    companion object {
        /**
         * Delegates the storage-root dialog to the host activity.
         */
        private fun onCacheRootClick(fragment: MainPrefsFragment, preference: Preference): Boolean {
            (fragment.activity as V11OptionsActivity).showRootStorageDirDlg()
            return true
        }

        /**
         * Removes the subscription entry from pref_cat_app, doing nothing if either lookup returns
         * null.
         */
        private fun removeSubscriptionPref(fragment: MainPrefsFragment, screen: PreferenceScreen?) {
            fragment.findPreference<Preference>("prefs_subscription")?.let { pref ->
                screen?.findPreference<PreferenceCategory>("pref_cat_app")?.removePreference(pref)
            }
        }
    }

    /**
     * PreferenceHost hooks used by CoordPreferenceListener.
     */
    override fun findPreference2(key: CharSequence): Preference? {
        return findPreference(key)
    }

    override fun getSharedPreferences2(): SharedPreferences? {
        return preferenceScreen.sharedPreferences
    }
}
