/*
 * Activity with no UI of its own that starts the rating flow and finishes right away.
 * requestRating goes through the layer provider's config dialog when a resource enables in-app
 * rating and the provider supports bulk download; otherwise it opens the app store listing
 * directly.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.util.ErrorLog

/**
 * Shortcut to the "rating/reviewing" flow.
 */
class RatingForwardActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestRating(this)
        finish()
    }

    companion object {

        private fun rateIfConsented(context: Context, consent: Boolean) {
            if (consent) return

            openStoreListing(context)
        }

        private fun openStoreListing(context: Context) {
            try {
                val uri = Uri.parse(AppUtils.getAppStoreUrl(context))
                val uriIntent = Intent(Intent.ACTION_VIEW, uri)
                // The listing opens only when some activity can handle the store url, and only
                // then is the app marked as rated.
                if (uriIntent.resolveActivity(context.packageManager) != null) {
                    // Needed because the listing is started from the application context rather
                    // than an activity.
                    uriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(uriIntent)

                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                    prefs.edit {
                        putBoolean("app_rated", true)
                    }
                }
            } catch (e: Exception) {
                ErrorLog.logException(e)
                // Failures are logged and shown to the user as a short toast with the exception
                // message.
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }

        fun requestRating(activity: Activity) {
            val context = activity.applicationContext
            if (context.resources.getBoolean(BoolResources.inAppRatingEnabled)) {
                val layerProvider = MapSettings.getSpecifics(context)
                if (layerProvider.supportsBulkDownload()) {
                    layerProvider.showConfig(activity) { consent ->
                        rateIfConsented(context, consent)
                    }
                    return
                }
            }

            openStoreListing(context)
        }
    }
}
