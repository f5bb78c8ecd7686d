package app.util

import android.content.Context
import androidx.preference.PreferenceManager
import java.net.URL

/**
 * Points the app's outgoing requests at one host. While the setting `pref_service_base_url` (the
 * app's web service, see UrlConfig) is set, a request for `https://tiles.example/a/b?c` goes to
 * `<base>/https/tiles.example/a/b?c`, and an address kept hidden (no URL) to `<base>/hidden/<it>`;
 * without it, addresses stay as they are.
 */
object HostRedirect {

    private var appContext: Context? = null

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
    }

    fun rewrite(url: String): String {
        val ctx = appContext ?: return url
        val base = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_service_base_url", null)
            ?.trimEnd('/') ?: return url
        if (url.startsWith(base)) return url
        val m = Regex("^(https?)://(.+)$").find(url)
            // an address the app keeps hidden (not decoded here) goes to the host as /hidden/<as given>
            ?: return if (url.contains("://")) url else "$base/hidden/$url"
        return "$base/${m.groupValues[1]}/${m.groupValues[2]}"
    }

    fun url(url: String?): URL = URL(url?.let { rewrite(it) })
}
