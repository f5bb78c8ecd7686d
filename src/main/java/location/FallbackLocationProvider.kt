package location

import android.content.Context

/**
 * Used when the configured location provider type cannot be created: falls back to the Android
 * location manager.
 */
class FallbackLocationProvider(ctx: Context) : DefaultLocationProvider(ctx) {

    override fun getName(): String = "Android Location Manager (fallback)"
}
