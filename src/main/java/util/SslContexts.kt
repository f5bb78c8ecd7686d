package util

import javax.net.ssl.SSLContext

/**
 * Builds the SSL contexts used by tile downloads.
 */
object SslContexts {

    /**
     * A TLS context with the platform's key and trust managers.
     */
    @JvmStatic
    fun create(): SSLContext {
        return SSLContext.getInstance("TLS").apply { init(null, null, null) }
    }
}
