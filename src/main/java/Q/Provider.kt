package Q

import android.content.Context
import app.util.HttpUtils
import java.io.IOException

/**
 * A plug-in provider (geocoder, coordinate parser) known by its [id]; registered with the
 * provider registry and found there by [MatchingCriteria].
 */
abstract class Provider(private val id: String) {

    fun getId(): String = id

    /** True if the provider can be used now. */
    open fun isAvailable(): Boolean = true

    /** True once the provider is set up. */
    open fun isReady(): Boolean = true

    /** True if the provider needs an extra feature (e.g. the network) to be offered. */
    open fun requiresFeature(): Boolean = false

    /** True if the provider offers what [criteria] ask for. */
    open fun matches(criteria: MatchingCriteria): Boolean = false

    /** The name shown to the user. */
    open fun getLabel(ctx: Context): String = id

    /** Releases what the provider holds. */
    open fun dispose() {}

    companion object {
        /**
         * Fetches [url] and returns the response body.
         *
         * @throws IOException if the request failed.
         */
        @Throws(IOException::class)
        fun download(url: String): String {
            val result = HttpUtils().fetch(url)
            result.exception?.let { throw IOException(it.message, it) }
            return result.result ?: throw IOException("No response from $url")
        }
    }
}
