/*
 * Runs a request for a URL on the IO dispatcher and hands the outcome to listeners on the main
 * thread. Only JSON without an errorMessage key reaches jsonListener. An errorMessage, a parse
 * failure, a ServiceResult error or a null result all go to errorListener as ErrorCode.OTHER.
 * loadResult starts sendRequest as a separate IO coroutine and fetches the result itself.
 */
package com.miberen.mapapp

import app.util.HostRedirect
import geo.GeoPoint2
import geo.Waypoint

import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.GeoUtils
import app.util.HttpUtils
import app.util.PolylineDecoder

import android.content.Context

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import app.util.exceptionMessage
import app.util.ErrorTextResolver

/**
 * Client for the route and lookup web services.
 */
object RouteWebClient {


    private var urlConfig: UrlConfig? = null
    private var sslContext: SSLContext? = null

    /**
     * Open a HTTPS connection that trusts the CA certificate bundled as raw resource.
     *
     * @return the connection to the URL
     */
    private fun openTrustedConnection(ctx: Context, urlStr: String): HttpURLConnection {
        var ctxTemp = sslContext
        if (ctxTemp == null) {
            val cf = CertificateFactory.getInstance("X.509")
            val caInput: InputStream = ctx.resources.openRawResource(R.raw.isrgrootx1)
            val ca: Certificate = caInput.use {
                cf.generateCertificate(it) as X509Certificate
            }

            val keyStoreType = KeyStore.getDefaultType()
            val keyStore = KeyStore.getInstance(keyStoreType)
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", ca)

            val tmfAlgorithm: String = TrustManagerFactory.getDefaultAlgorithm()
            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            tmf.init(keyStore)

            ctxTemp = SSLContext.getInstance("TLS").apply {
                this.init(null, tmf.trustManagers, null)
                sslContext = this
            }
        }

        val url = HostRedirect.url(urlStr)
        val urlConnection = url.openConnection() as HttpsURLConnection
        urlConnection.sslSocketFactory = ctxTemp.socketFactory
        return urlConnection
    }

    /**
     * The polyline encoder.
     */
    private val encoder: PolylineDecoder by lazy { PolylineDecoder() }

    private fun fetchResult(ctx: Context, urlStr: String): ServiceResult? {
        var connection: HttpURLConnection? = null
        try {
            connection = openConnection(ctx, urlStr)
            BufferedReader(InputStreamReader(connection.inputStream)).use { br ->
                return ServiceResult(br.readText())
            }
        } catch (e: IOException) {
            return ServiceResult(
                error = ctx.getString(R.string.connection_error)
            )
        } catch (e: CertificateException) {
            ErrorLog.e(e)
        } catch (e: NoSuchAlgorithmException) {
            ErrorLog.e(e)
        } catch (e: KeyStoreException) {
            ErrorLog.e(e)
        } catch (e: KeyManagementException) {
            ErrorLog.e(e)
        } finally {
            connection?.disconnect()
        }
        return null
    }

    fun interpolatePath(
        ctx: Context,
        route: List<GeoPoint2>,
        d: Double
    ): String? {
        try {
            val urlStr = "https://203.0.113.10:8443/web/json/InterpolatePath"
            val postData = StringBuilder()
                .append("gpoly=")
                .append(URLEncoder.encode(encoder.encode(route), "UTF-8"))
                .toString()

            return postRequest(ctx, urlStr, postData)
        } catch (e: Exception) {
            ErrorLog.e(e)
        }
        return null
    }

    private fun getUrlConfig(ctx: Context): UrlConfig {
        urlConfig?.let { return it }
        synchronized(this) {
            val config = UrlConfig(ctx, ctx.resources.getInteger(R.integer.app_mode))
            urlConfig = config
            return config
        }
    }

    private val loader: HttpUtils by lazy { HttpUtils() }

    private fun openConnection(ctx: Context, urlStr: String): HttpURLConnection {
        val mode = ctx.resources.getInteger(R.integer.app_mode)
        return when {
            mode == 3 -> {
                val url = HostRedirect.url(urlStr)
                return url.openConnection() as HttpURLConnection
            }

            urlStr.startsWith("https://tc2") -> {
                val url = HostRedirect.url(urlStr)
                return url.openConnection() as HttpURLConnection
            }

            else -> openTrustedConnection(ctx, urlStr)
        }
    }

    /**
     * Post the request to the specified URL and return the response
     */
    fun postRequest(ctx: Context, url: String, request: String, mimeType: String? = null): String? {
        var connection: HttpURLConnection? = null

        try {
            connection = openConnection(ctx, url)
            connection.requestMethod = "POST"
            connection.doInput = true
            connection.doOutput = true

            //send data
            if (mimeType != null) {
                connection.setRequestProperty("Content-Type", mimeType)
                connection.setRequestProperty("Accept", mimeType)
            }
            BufferedWriter(OutputStreamWriter(connection.outputStream, "UTF-8")).use { writer ->
                writer.write(request)
                writer.flush()
            }

            //get response
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader(InputStreamReader(connection.inputStream)).use {
                    return it.readText()
                }
            }
        } catch (e: Exception) {
            ErrorLog.e(e)
        } finally {
            connection?.disconnect()
        }

        return null
    }

    fun requestRoute(
        ctx: Context, points: List<GeoPoint2>,
        startAtRosePoint: Boolean
    ): String? {
        try {
            val urlStr = getUrlConfig(ctx).getUrl(12)
            return postRequest(
                ctx, urlStr,
                toRouteJson(
                    points,
                    if (startAtRosePoint) 90.0 else 0.0
                ), "application/json"
            )
        } catch (e: Exception) {
            ErrorLog.e(e)
        }
        return null
    }

    /**
     * Request the route for the given points from the calculate route service
     * and return the response.
     */
    fun requestRouteAuto(
        ctx: Context,
        points: List<GeoPoint2>
    ): String? {
        try {
            val serviceId = 1
            val serviceUrl = getUrlConfig(ctx).getUrl(serviceId)
            val mode = ctx.resources.getInteger(R.integer.app_mode)

            val routeInfo = if (mode < 3) {
                toLatLonArrayParam(points)
            } else {
                toRouteJson(points)
            }

            return if (mode < 3) {
                postRequest(ctx, serviceUrl, routeInfo)
            } else {
                postRequest(ctx, serviceUrl, routeInfo, "application/json")
            }
        } catch (e: Exception) {
            ErrorLog.e(e)
        }
        return null
    }

    /**
     * Create the POST-data from a list of [GeoPoint2]s
     */
    fun toLatLonArrayParam(points: List<GeoPoint2>): String {
        val latLonData = JSONArray().apply {
            points.forEachIndexed { index, point ->
                put(index, JSONArray().apply {
                    put(0, point.latitude)
                    put(1, point.longitude)
                })
            }
        }
        return "latLonCoords=" + latLonData.toString()
    }

    /**
     * Create a JSON body string that can be passed to the API endpoint to get the route result.
     *
     * @param points The points used for the routing
     * @param minDist The "minDist" value, only added if > 0.0.
     * @param dpe The "dpe" value, only added if > 0.0.
     * @return the JSON body string
     */
    fun toRouteJson(
        points: List<GeoPoint2>,
        minDist: Double = 0.0,
        dpe: Double = 0.0
    ): String {
        return JSONObject().apply {
            val jaData = JSONArray().apply {
                points.forEachIndexed { index, point ->
                    put(index, JSONArray().apply {
                        put(0, point.latitude)
                        put(1, point.longitude)
                    })
                }
            }
            put("latLonCoords", jaData)
            if (minDist > 0.0) {
                put("minDist", minDist)
            }
            if (dpe > 0.0) {
                put("dpe", dpe)
            }
        }.toString()
    }

    /**
     * Send a usage log entry in the background if usage logging is enabled.
     */
    fun sendUsageLog(ctx: Context, url: String, type: String) {
        if (!ctx.resources.getBoolean(R.bool.usage_log_enabled)) return

        val packageName = ctx.applicationContext.packageName
        CoroutineScope(Dispatchers.Default).launch {
            loader.sendUsageLogEntry(ctx, getUrlConfig(ctx), url, type, packageName)
        }
    }

    /**
     * Initiate an asynchronous fetch for the [r] URL
     */
    fun fetchAsync(
        ctx: Context, r: String,
        onResultListener: OnResultListener,
        onErrorListener: ErrorListener
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // fetched in the background, answered on the main thread: the listeners set views
            val result = withContext(Dispatchers.IO) { fetchResult(ctx, r) }
            val text = result?.result
            if (text != null) {
                val json = try {
                    JSONObject(text)
                } catch (e: JSONException) {
                    onErrorListener.onError(ErrorListener.ErrorCode.OTHER, ErrorTextResolver.exceptionMessage(e))
                    return@launch
                }
                onResultListener.onSearchResult(json)
            } else {
                onErrorListener.onError(ErrorListener.ErrorCode.OTHER, result?.error)
            }
        }
    }

    /**
     * Try to fetch details for the specified location
     */
    fun fetchAtLocation(
        ctx: Context, lat: Double, lon: Double,
        onResultListener: OnResultListener,
        onErrorListener: ErrorListener
    ) {
        fetchAsync(ctx, buildLocationUrl(ctx, lat, lon), onResultListener, onErrorListener)
    }

    /**
     * Try to fetch details for the specified location
     */
    fun fetchAtPoint(
        ctx: Context, geoPoint: GeoPoint2,
        onResultListener: OnResultListener,
        onErrorListener: ErrorListener
    ) {
        fetchAtLocation(ctx, geoPoint.latitude, geoPoint.longitude, onResultListener, onErrorListener)
    }

    /**
     * Try to fetch the plain text response directly from the [r] URL
     */
    fun fetchText(ctx: Context, r: String): String? {
        var connection: HttpURLConnection? = null
        try {
            connection = openConnection(ctx, r)
            BufferedReader(InputStreamReader(connection.inputStream)).use {
                return it.readText()
            }
        } catch (e: CertificateException) {
            ErrorLog.e(e)
        } catch (e: NoSuchAlgorithmException) {
            ErrorLog.e(e)
        } catch (e: KeyStoreException) {
            ErrorLog.e(e)
        } catch (e: KeyManagementException) {
            ErrorLog.e(e)
        } catch (e: Exception) {
            ErrorLog.e(e)
        } finally {
            connection?.disconnect()
        }
        return null
    }

    /**
     * Build the lookup URL for the specified [Waypoint]
     */
    fun buildWaypointUrl(ctx: Context, wp: Waypoint): String {
        val p = wp.location
        return StringBuilder(getUrlConfig(ctx).getUrl(3))
            .append("?name=").append(URLEncoder.encode(wp.title, "utf-8"))
            .append("&lat=").append(GeoUtils.geometry.formatPrecise(p.latitude))
            .append("&lon=").append(GeoUtils.geometry.formatPrecise(p.longitude))
            .toString()
    }

    /**
     * Build the URL to request the infos for the specified layer IDs.
     */
    fun buildLayersUrl(ctx: Context, vararg layerIds: String): String {
        val sb = StringBuilder(getUrlConfig(ctx).getUrl(5))
        for ((idx, id) in layerIds.withIndex()) {
            sb.append(if (idx == 0) "?" else "&")
            sb.append("ld=$id")
        }
        return sb.toString()
    }

    fun buildLocationUrl(ctx: Context, lat: Double, lon: Double): String {
        return buildLatLonUrl(
            ctx, GeoUtils.geometry.formatPrecise(lat),
            GeoUtils.geometry.formatPrecise(lon)
        )
    }

    fun getServiceUrl(ctx: Context): String {
        return getUrlConfig(ctx).getUrl(10)
    }

    fun getBackupServiceUrl(ctx: Context): String {
        return getUrlConfig(ctx).getUrl(11)
    }

    fun hasConnectivity(ctx: Context): Boolean {
        return FeatureChecker.isOnline(ctx)
    }

    /**
     * Check if the result is ok
     */
    fun isResultOk(json: JSONObject?): Boolean {
        if (json?.has("result") == true) {
            val ja = json.getJSONArray("result")
            if (ja.length() > 0) {
                val jo = ja.getJSONObject(0)
                if (jo?.has("errorMessage") == true) {
                    return false
                }
            }
            return true
        }
        return false
    }

    private fun buildLatLonUrl(ctx: Context, lat: String, lon: String): String {
        return StringBuilder(getUrlConfig(ctx).getUrl(0))
            .append("?lat=$lat&lon=$lon")
            .toString()
    }


    private val httpUtils = HttpUtils()

    fun fetchAsync(
        context: Context,
        url: String,
        jsonListener: JsonListener,
        errorListener: ErrorListener
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val serviceResult = withContext(Dispatchers.IO) { loadResult(context, url) }
            if (serviceResult != null) {
                if (serviceResult.result != null) {
                    try {
                        // result was checked non-null above. JSONObject throws JSONException for
                        // text that is not a JSON object, and the catch below handles it.
                        val jsonResult = JSONObject(serviceResult.result!!)

                        if (jsonResult.has("errorMessage")) {
                            // the service reports an error instead of a result
                            errorListener.onError(
                                ErrorListener.ErrorCode.OTHER,
                                jsonResult.getString("errorMessage")
                            )
                        } else {
                            jsonListener.onJsonReceived(jsonResult)
                        }
                    } catch (e: JSONException) {
                        val msg = ErrorTextResolver.exceptionMessage(e)
                        errorListener.onError(
                            ErrorListener.ErrorCode.OTHER,
                            msg
                        )
                    }

                } else {
                    // A ServiceResult with neither result nor error notifies neither listener.
                    serviceResult.error?.also {
                        errorListener.onError(ErrorListener.ErrorCode.OTHER, it)
                    }
                }
            } else {
                errorListener.onError(ErrorListener.ErrorCode.OTHER, context.getString(R.string.error_occurred))
            }
        }
    }

    private fun loadResult(context: Context, url: String): ServiceResult? {
        sendRequest(context, url, RouteAPIClient.RESULT_TYPE_JSON, "atm")
        return fetchResult(context, url)
    }

    private fun sendRequest(context: Context, url: String, type: String, app: String) {
        // The launched job is never awaited. withTimeoutOrNull cancels the body after 1000 ms and
        // returns null, which nothing reads.
        CoroutineScope(Dispatchers.IO).launch {
            withTimeoutOrNull(1000L) {
                // The request string is the encoder's entry 8 followed by the url, type and app
                // query parameters.
                val pp = StringBuilder(getEncoder(context).getString(8)).apply {
                    append("url=${URLEncoder.encode(url, "UTF-8")}&type=$type&app=$app")
                }
                httpUtils.fetch(pp.toString(), 1000, 1000)
            }
        }
    }

    /**
     * context is unused, and every call creates a new Encoder.
     */
    private fun getEncoder(context: Context): Encoder {
        return Encoder()
    }

    class ServiceResult(val result: String? = null, val error: String? = null)
}
