/*
 * Reports whether the app runs as the pro version. internalRunCheck asks the billing downloader
 * from the MapSettings specifics whether billing is supported and whether feature 256 is present.
 * It stores the answer in isPro and the details message, and for pro installs it reads
 * proFeatureEnabled from the encrypted purchase cache. getCheckIconResource shows the pro icon
 * only when the check passed and proFeatureEnabled is true. startResolveAction shows a toast to
 * pro users and the purchase dialog to everyone else.
 */
package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.CheckItem.CheckResult
import com.miberen.mapapp.CheckItem.CheckStatus
import java.io.File

class ProVersionCheck(ctx: Context) : BaseSystemCheck(
    ctx,
    CheckResult(ctx.getString(R.string.pro_version_check))
) {

    private var isPro = false

    private var proFeatureEnabled = false

    override fun getCheckIconResource(checked: Boolean): Int {
        return if (checked) {
            if (proFeatureEnabled) {
                R.drawable.pie_pro
            } else {
                super.getCheckIconResource(checked)
            }
        } else {
            super.getCheckIconResource(checked)
        }
    }

    private fun checkProFeature(context: Context): Boolean {
        val purchaseCache = EncryptedPurchaseCache.getInstance(context)
        return purchaseCache.hasRecentPurchase()
    }

    public override fun internalRunCheck(
        activity: FragmentActivity,
        cacheRootDir: File
    ): CheckStatus {
        try {
            val context = activity.applicationContext
            val specifics = MapSettings.getSpecifics(context)
            // If the specifics return another downloader type, the cast throws ClassCastException,
            // and the catch below turns that into an Error status.
            val billing = specifics.createDownloader(activity.application) as GoogleIabManager
            if (!billing.isSupported(context)) {
                return CheckStatus.Error
            }

            isPro = billing.supportsFeature(context, 256)

            detailsMsg = CheckResult(if (isPro) "PRO Version" else "Free version")

            if (isPro) {
                proFeatureEnabled = checkProFeature(context)
            }
            return CheckStatus.Ok
        } catch (e: Exception) {
            // The message falls back in order: localized message, then raw message, then the
            // generic error string.
            val msg = e.localizedMessage ?: e.message ?: activity.getString(R.string.error_occurred)
            val detailsMsg = e.message ?: e.javaClass.name
            this.detailsMsg = CheckResult(msg, detailsMsg)
            return CheckStatus.Error
        }

    }


    override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
        // isPro stays false until a run of internalRunCheck finds the feature, so before that this
        // always offers the purchase dialog.
        if (isPro) {
            Toast.makeText(ctx, R.string.al_taplogis_pro_ad_already_used, Toast.LENGTH_SHORT).show()
        } else {
            AppUtils.showPurchaseDialog(ctx)
        }
    }
}
