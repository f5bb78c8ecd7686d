package app.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Insets
import android.graphics.Point
import android.graphics.PorterDuff
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button

object DeviceUtils {

    /**
     * Device is running Android 7.0 or older.
     */
    val isLegacyDevice: Boolean
        get() = SDK_INT <= Build.VERSION_CODES.N

    @Suppress("MemberVisibilityCanBePrivate")
    fun withTranslucentNavFlag(flags: Int): Int {
        return flags or 0x4000000
    }

    /**
     * @param ctx A context.
     * @return Returns the usable screen size ignoring the display cutout and navigation bars.
     */
    fun getScreenSize(ctx: Context): Point {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return wm.usableScreenSize
    }

    @Suppress("DEPRECATION")
    private val WindowManager.usableScreenSize: Point
        get() {
            return if (SDK_INT >= Build.VERSION_CODES.R) {
                currentWindowMetrics.windowInsets.run {
                    var insets = getInsets(
                        WindowInsets.Type.navigationBars()
                    )
                    displayCutout?.also {
                        insets = Insets.max(
                            insets,
                            Insets.of(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
                        )
                    }
                    val insetsWidth = insets.right + insets.left
                    val insetsHeight = insets.top + insets.bottom
                    Point(
                        currentWindowMetrics.bounds.width() - insetsWidth,
                        currentWindowMetrics.bounds.height() - insetsHeight
                    )
                }
            } else {
                Point().also {
                    defaultDisplay.getSize(it)
                }
            }
        }

    /**
     * Get a [Vibrator] service. Handles the API level differences.
     *
     * @param ctx The context.
     * @return Returns the Vibrator.
     */
    fun getVibrator(ctx: Context): Vibrator {
        return if (SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(
                Context.VIBRATOR_MANAGER_SERVICE
            ) as VibratorManager).defaultVibrator!!
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    fun isActivityAlive(activity: Activity?): Boolean {
        return activity != null && !activity.isFinishing && !isActivityDestroyed(activity)
    }

    fun isActivityDestroyed(activity: Activity): Boolean {
        return activity.isDestroyed
    }

    /**
     * Compat implementation for [Context.registerReceiver]
     *
     * @param ctx A context.
     * @param br The broadcast receiver to register.
     * @param intentFilter The filter.
     * @param exported Should be true, if the broadcast is sent by a different app.
     */
    fun registerReceiverCompat(ctx: Context, br: BroadcastReceiver?, intentFilter: IntentFilter, exported: Boolean = false) {
        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val flag = if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
            ctx.registerReceiver(br, intentFilter, flag)
        } else {
            @Suppress("DEPRECATION")
            ctx.registerReceiver(br, intentFilter)
        }
    }

    /*
     * Helper to show a button as enabled or 'disabled' by setting the alpha value and adjusting
     * the background color filter, additionally to setting the 'enabled' state.
     */
    fun setButtonEnabledState(button: Button, enabled: Boolean) {
        if (enabled) {
            button.background.colorFilter = null
            button.alpha = 1.0f
        } else {
            button.background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
            button.alpha = 0.3f
        }
        button.isEnabled = enabled
    }

    @Suppress("DEPRECATION")
    fun vibrateCompat(vibrator: Vibrator, duration: Long = 50) {
        if (SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(duration)
        }
    }
}
