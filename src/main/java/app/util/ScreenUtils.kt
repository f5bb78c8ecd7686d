package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * Helper functions for the screen and Activities.
 */
object ScreenUtils {

    private var cachedMinDimension = 0
    private var cachedDensity = 0f


    /**
     * Adds/removes the orientation lock from an [Activity]
     *
     * @param activity The [Activity]
     * @param lock `true` to keep the current orientation, `false` to reset
     */
    fun setOrientationLock(activity: Activity?, lock: Boolean) {
        if (activity == null) return
        if (lock) {
            applyOrientation(activity)
        } else {
            resetOrientation(activity)
        }
    }

    @Suppress("DEPRECATION")
    private fun applyOrientation(activity: Activity) {
        // Lock to the current configuration orientation unless a fixed orientation is already requested.
        if(activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND || activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
            when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Configuration.ORIENTATION_PORTRAIT -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Configuration.ORIENTATION_SQUARE -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        } else {
            activity.requestedOrientation = activity.requestedOrientation
        }
    }

    private fun resetOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }


    /**
     * Get the bounds of the current screen/display.
     *
     * On APIs >= 30, use the WindowMetrics to get the correct bounds.
     *
     * @return The bounds of the current screen/display as [Rect]
     */
    fun getScreenBounds(ctx: Context): Rect {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            @Suppress("DEPRECATION")
            val display = wm.defaultDisplay
            val size = Point()
            @Suppress("DEPRECATION")
            display.getSize(size)
            return Rect(0, 0, size.x, size.y)
        } else {
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            return wm.currentWindowMetrics.bounds
        }
    }

    /**
     * Get the screen size category;
     * 1: small
     * 2: normal
     * 3: large
     * 4: x-large
     *
     * @return -1 if not known or undefined
     */
    /** The screen layout size: one of the Configuration.SCREENLAYOUT_SIZE_* values. */
    fun getScreenLayoutSize(ctx: Context): Int =
        ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

    fun getScreenSizeCategory(ctx: Context): Int {
        val screenSize = ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return when (screenSize) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> 1
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> 2
            Configuration.SCREENLAYOUT_SIZE_LARGE -> 3
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> 4
            Configuration.SCREENLAYOUT_SIZE_UNDEFINED -> -1
            else -> -1
        }
    }

    /**
     * @param ctx The calling `Context`
     * @return The smaller of the screen width and height in pixels.
     */
    fun getMinScreenDimension(ctx: Context): Int {
        if (0 == cachedMinDimension) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                @Suppress("DEPRECATION")
                val display = wm.defaultDisplay
                val size = Point()
                @Suppress("DEPRECATION")
                display.getSize(size)
                cachedMinDimension = Math.min(size.x, size.y)

            } else {
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val bounds = wm.currentWindowMetrics.bounds

                cachedMinDimension = Math.min(bounds.width(), bounds.height())
            }
        }
        return cachedMinDimension
    }

    /**
     * @param ctx The calling `Context`.
     * @return The minimum screen dimension divided by a base dimension resource.
     */
    fun getDisplayScale(ctx: Context): Float {
        if (0.0f == cachedDensity) {
            val base = ctx.resources.getDimension(AppRes.DimenRes.display_scale_base)
            cachedDensity = getMinScreenDimension(ctx) / base
        }
        return cachedDensity
    }

    /**
     * @param ctx  The calling `Context`.
     * @param view Any `View` child that receives touch-events.
     */
    fun hideSoftKeyboard(ctx: Context, view: View?) {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (null != view) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
