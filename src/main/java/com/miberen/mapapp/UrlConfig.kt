package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The addresses of the app's own web service, by URL id (3 waypoint lookup, 5 layer infos,
 * 10 service, 11 backup service, 12 routing, 0 usage log), for the app mode
 * (`R.integer.app_mode`). The service's base address is a setting (`pref_service_base_url`,
 * default the string resource `web_service_base_url`); no address is held in the code.
 */
class UrlConfig(ctx: Context, val mode: Int) {

    private val baseUrl: String = PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
        .getString("pref_service_base_url", null)
        ?: ctx.getString(R.string.web_service_base_url)

    /** The URL with the given id: `<base>/<mode>/<id>`. */
    fun getUrl(id: Int): String = "${baseUrl.trimEnd('/')}/$mode/$id"
}
