package registry

import android.content.Context
import androidx.preference.PreferenceManager
import app.routing.RouteProvider2
import com.miberen.mapapp.MapSettings

/**
 * Looks up the routing providers the app offers (from its LayerProvider) and the one chosen by
 * the user (preference "routeprovider_id"; the first provider when none was chosen).
 */
object RouteProviderRegistry {

    private fun providers(ctx: Context): List<RouteProvider2> =
        MapSettings.getSpecifics(ctx).getDefaultLayers()

    /** The provider with the given id, or null. */
    @JvmStatic
    fun getProvider(ctx: Context, id: String): RouteProvider2? =
        providers(ctx).firstOrNull { it.id == id }

    /** The provider chosen by the user, else the first one; null when the app offers none. */
    @JvmStatic
    fun getCurrentProvider(ctx: Context): RouteProvider2? {
        val id = PreferenceManager.getDefaultSharedPreferences(ctx).getString("routeprovider_id", null)
        return id?.let { getProvider(ctx, it) } ?: providers(ctx).firstOrNull()
    }
}
