package cache

import Q.MatchingCriteria
import Q.Provider

/**
 * Registry of the app's plug-in providers (geocoders, coordinate parsers such as what3words),
 * filled by the app's LayerProvider and looked up by matching criteria.
 */
class MapAppContext private constructor() {

    private val providers = ArrayList<Provider>()

    /** Adds a provider. */
    fun register(provider: Provider) {
        synchronized(providers) {
            providers.add(provider)
        }
    }

    /** The first registered provider that matches the given criteria, or null. */
    fun findLayer(criteria: MatchingCriteria): Provider? {
        synchronized(providers) {
            return providers.firstOrNull { it.matches(criteria) }
        }
    }

    /** All registered providers that match the given criteria. */
    fun findPlugins(criteria: MatchingCriteria): List<Provider> {
        synchronized(providers) {
            return providers.filter { it.matches(criteria) }
        }
    }

    /** Forgets all registered providers. */
    fun close() {
        synchronized(providers) {
            providers.clear()
        }
    }

    companion object {
        @Volatile
        private var instance: MapAppContext? = null

        fun getInstance(): MapAppContext {
            return instance ?: synchronized(this) {
                instance ?: MapAppContext().also { instance = it }
            }
        }
    }
}
