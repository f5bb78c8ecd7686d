/*
 * Checks whether the Play Store package is installed. It reports Ok when the package is found, and
 * Warn with a missing-store message when it is not.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * System check for the in-app review feature: in-app review needs the Google Play Store app.
 */
class ContextModule(ctx: Context) :
    BaseSystemCheck(ctx, CheckItem.CheckResult(ctx.getString(R.string.check_play_store), "Google Play Store")) {

    /**
     * getPackageInfo with flags 0 throws NameNotFoundException for an absent package. No other
     * exception is caught, so any other exception reaches the caller, and only the missing case
     * replaces detailsMsg.
     */
    override fun internalRunCheck(ctx: FragmentActivity, cacheRootDir: File): CheckItem.CheckStatus {
        return try {
            ctx.packageManager.getPackageInfo("com.android.vending", 0)
            CheckItem.CheckStatus.Ok
        } catch (e: PackageManager.NameNotFoundException) {
            detailsMsg = CheckItem.CheckResult(ctx.getString(R.string.check_play_store_missing), "Play Store not installed")
            CheckItem.CheckStatus.Warn
        }
    }
}
