package app.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.miberen.mapapp.BoolRes

object ThemeHelper {

    /**
     * Check if the current theme is based on using BoolRes.night_theme
     */
    fun isNightResource(ctx: Context): Boolean {
        return ctx.resources.getBoolean(BoolRes.night_theme)
    }

    /**
     * Checks system dark mode (works independent of apps theme)
     */
    fun isSystemDarkMode(ctx: Context): Boolean {
        val mask = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return mask == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Checks if the apps theme is set to a night theme
     */
    fun isNightTheme(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return isSystemDarkMode(ctx)
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val themeId = prefs.getString("app_theme", "follow_system") ?: "follow_system"

        if (themeId == "day") {
            return false
        } else if (themeId == "night") {
            return true
        }
        return isSystemDarkMode(ctx)
    }

    fun applyThemePreference(prefs: SharedPreferences) {
        // On Android 15 and later the system setting is always followed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            return
        }

        val theme = prefs.getString("app_theme", "follow_system") ?: "follow_system"
        when (theme) {
            "day" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "night" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
