/*
 * Works out an anchored adaptive banner size for the activity's current orientation from the width
 * available in dp. On Android 11 (API 30) and newer that width comes from the current window
 * bounds; before that it comes from the display metrics.
 */
package com.miberen.mapapp

import android.app.Activity
import android.os.Build
import com.google.android.gms.ads.AdSize

object AdSizeProvider {
    fun getAdSize(ctx: Activity): AdSize {
        val displayMetrics = ctx.resources.displayMetrics
        var adWidthPixels = displayMetrics.widthPixels

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = ctx.windowManager.currentWindowMetrics
            adWidthPixels = windowMetrics.bounds.width()
        }

        // Pixels become dp by dividing by density and truncating. For example, 1080 px at density
        // 2.625 gives 411.43, which becomes 411.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, (adWidthPixels / displayMetrics.density).toInt())
    }
}
