/*
 * Runs plain HTTP requests through HostRedirect.url and either reads the whole body as text or
 * copies it to a file. fetch catches every exception and returns it inside a FetchResult, while
 * downloadFile returns null on failure. sendUsageLogEntry builds a URL-encoded query on a
 * configured base address and passes it to fetch. The companion helpers add or inspect query
 * parameters on URL text.
 */
package app.util

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP helpers.
 *
 */
class HttpUtils {

    fun fetch(query: String, connectTimeout: Int = 5000, readTimeout: Int = 5000, enc: String = "utf8"): FetchResult {
        try {
            val url = HostRedirect.url(query)
            val urlc = url.openConnection() as HttpURLConnection
            with(urlc) {
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout

                // Reading inputStream opens the connection, so both timeouts must be set before
                // this line. An HTTP error status makes it throw, which ends in the catch branch.
                BufferedReader(InputStreamReader(inputStream, enc)).use {
                    return FetchResult(it.readText())
                }
            }
        } catch (e: Exception) {
            // Logs the failure and returns it to the caller instead of throwing.
            ErrorLog.error(e)
            return FetchResult(e)
        }
    }

    /**
     * Download a file to disk.
     */
    /**
     * Sends one usage log entry (the used [url], its [type] and the app's [packageName]) to the
     * service's usage log address (URL id 0 of [config]).
     */
    fun sendUsageLogEntry(ctx: android.content.Context, config: com.miberen.mapapp.UrlConfig, url: String, type: String, packageName: String): FetchResult {
        // Each value is URL-encoded, so characters such as '&' or '=' in it cannot split the
        // query.
        val query = StringBuilder(config.getUrl(0))
            .append("?url=").append(java.net.URLEncoder.encode(url, "UTF-8"))
            .append("&type=").append(java.net.URLEncoder.encode(type, "UTF-8"))
            .append("&app=").append(java.net.URLEncoder.encode(packageName, "UTF-8"))
            .toString()
        return fetch(query, 5000, 5000)
    }

    fun downloadFile(urlString: String, outFile: File): HttpURLConnection? {
        return try {
            val url = HostRedirect.url(urlString)
            val urlc = url.openConnection() as HttpURLConnection

            FileOutputStream(outFile).use { fos ->
                urlc.inputStream.use { inStream ->
                    BufferedInputStream(inStream).copyTo(fos)
                }
            }
            // On success returns the connection, which is not disconnected, so the caller can read
            // its status or headers.
            urlc
        } catch (ie: Exception) {
            ErrorLog.error(ie)
            null
        }
    }

    companion object UrlHelpers {
        /**
         * Appends "?" or "&" to the [StringBuilder] unless it already ends with one of them.
         */
        fun appendQueryMarker(sb: StringBuilder) {
            val base = sb.toString()
            if (base.endsWith("?") || base.endsWith("&")) {
                return
            }
            if (!base.contains("?") && !base.contains("&")) {
                sb.append("?")
            } else {
                sb.append("&")
            }
        }

        /**
         * Does this URL contain the given query parameter name?
         */
        fun hasQueryParam(url: String, param: String): Boolean {
            val urlLc = url.lowercase()
            val lc = param.lowercase()
            return Regex("[?&]" + Regex.escape(lc) + "(=|&|#|$)").containsMatchIn(urlLc)
        }
    }

    class FetchResult {
        private var statusCode = -1
        /**
         * Each constructor sets exactly one of result and exception, and leaves the other null.
         */
        val result: String?
        val exception: Exception?

        constructor(result: String) {
            this.result = result
            this.exception = null
        }

        constructor(exception: Exception) {
            this.result = null
            this.exception = exception
        }
    }
}
