package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.miberen.mapapp.BoolRes

/**
 * A helper to deal with the Android battery optimization settings.
 *
 */
object BatteryOptimization {

    /**
     * Check if 'ctx' is known to Android for handling the battery-optimization settings.
     *
     * @param ctx The [Context] to use.
     * @return 'true' if a known app is present, 'false' otherwise.
     */
    private fun hasBatterySettings(ctx: Context): Boolean {
        val i = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        val packageManager: PackageManager? = ctx.packageManager
        return packageManager?.resolveActivity(i, 0) != null
    }

    /**
     * Checks whether the user could be asked for enabling the ignore-battery-optimizations.
     *
     * @param ctx The [Context] to use.
     * @return 'true' if user could be asked - 'false' otherwise.
     */
    fun isBatteryPromptEnabled(ctx: Context): Boolean {
        return ctx.resources.getBoolean(BoolRes.REPLACE_BATTERY_SETTINGS_PANEL_WITH_PROMPT)
    }

    /**
     * @param ctx The [Context] to use.
     * @return 'true' if battery is optimized for this app - 'false' if it IS ignoring battery optimization.
     */
    fun isBatteryOptimized(ctx: Context): Boolean {
        val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return !powerManager.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        val ctx = activity.applicationContext

        if (activity.resources.getBoolean(BoolRes.REPLACE_BATTERY_SETTINGS_PANEL_WITH_PROMPT)) {
            try {
                val i = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.packageName)
                )
                activity.startActivity(i)
            } catch (e: Exception) {
                LogUtil.logExceptionWithTag(e)
            }
        } else if (hasBatterySettings(ctx)) {
            try {
                val i = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                activity.startActivity(i)
            } catch (e: Exception) {
                LogUtil.logExceptionWithTag(e)
            }
        }
    }
}
