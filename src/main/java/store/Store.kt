package store

import android.content.Context
import location.DefaultLocationProvider
import locationprovider.LocationProvider

/**
 * The location provider types an app offers, by type id (preference location_provider_typeid).
 */
class Store {

    private val factories = LinkedHashMap<String, (Context) -> LocationProvider>()

    init {
        factories["ALocationProviderALM"] = { ctx -> DefaultLocationProvider(ctx) }
    }

    /** Creates the provider of the given type, or null if this app has no such type. */
    fun createLocationProvider(ctx: Context, typeId: String): LocationProvider? {
        return factories[typeId]?.invoke(ctx.applicationContext)
    }

    fun getProvider(ctx: Context, typeId: String): LocationProvider? = createLocationProvider(ctx, typeId)

    fun instantiate(ctx: Context, typeId: String): LocationProvider? = createLocationProvider(ctx, typeId)
}
