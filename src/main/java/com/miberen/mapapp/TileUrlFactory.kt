/*
 * Turns JSON layer definitions into tile sources. createFromResult takes the first entry of the
 * "result" array and the first "ld" id. createByType then picks the WMTS, WMS or plain tile
 * builder from the params type. Each builder reads "tsUrl" and a suffix from getSuffix, and plain
 * tile sources map a scheme string to a TileSource through createUrlBuilder. The object holds no
 * state, so its calls can come in any order.
 */
package com.miberen.mapapp

import org.json.JSONArray
import org.json.JSONObject
import app.util.ErrorLog
import app.util.JsonHelper
import app.util.optStringOrDefault
import app.util.optStringOrNull
import wms.CapsInfoFetcher
import wms.WmsCapabilitiesFactory
import wms.WmsLayerSwitchUrlBuilder
import wms.WmsParams
import wms.WmsTileSource
import wms.WmsVersion
import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource
import java.io.File

/**
 * Factory for creating tile url builders from JSON layer definitions.
 */
object TileUrlFactory {

    /**
     * Maps a scheme name to its TileSource; any name other than osm, google, zyx, bing or tms
     * throws IllegalArgumentException, and createTsBuilder passes its subtype straight through to
     * here.
     */
    fun createUrlBuilder(type: String, baseURL: String, urlSuffix: String? = null): OverlaySource {
        return when (type) {
            "osm" -> TileSource.OsmTileSource(baseURL, urlSuffix)
            "google" -> TileSource.GoogleTileSource(baseURL, urlSuffix)
            "zyx" -> TileSource.ZyxTileSource(baseURL, urlSuffix)
            "bing" -> TileSource.BingTileSource(baseURL, urlSuffix, false)
            "tms" -> TileSource.TmsTileSource(baseURL, urlSuffix)
            else -> throw IllegalArgumentException("unknown url scheme: $type")
        }
    }

    fun createFromResult(json: JSONObject, cacheDir: File): OverlaySource? {
        // json.get throws a JSONException when "result" is missing, before errorMessage is
        // checked; when both exist, errorMessage is thrown as a plain Exception.
        val result = json.get("result") as JSONArray
        if (json.has("errorMessage")) {
            throw Exception(json.getString("errorMessage"))
        }

        val ros = result.getJSONObject(0)
        // The first "ld" entry, or null when there is none, is passed on as curZldLid for suffix
        // resolution.
        val curZldLid = readFirstLayerDef(json)
        return createByType(curZldLid, ros, cacheDir)
    }

    fun createByType(curZldLid: String?, ros: JSONObject, cacheDir: File): OverlaySource? {
        val type = getType(ros)
        when (type) {
            "wmts" -> {
                return createWmtsBuilder(curZldLid, ros, cacheDir)
            }

            "wms" -> {
                return createWmsBuilder(curZldLid, ros)
            }

            "ts" -> {
                return createTsBuilder(curZldLid, ros)
            }

            else -> {
                // An unknown type is only logged, and control falls through to return null, unlike
                // createUrlBuilder, which throws.
                val msg = "Can not build an instance for type $type"
                ErrorLog.logMessage(msg)
            }
        }
        return null
    }

    private fun createTsBuilder(curZldLid: String?, ros: JSONObject): OverlaySource? {
        // Without params or a params subtype the scheme defaults to osm; for example, params
        // {"subtype":"tms"} yields a TmsTileSource.
        var type = "osm"
        if (ros.has("params")) {
            val paramsJSON = ros.getJSONObject("params")
            if (paramsJSON.has("subtype")) {
                type = paramsJSON.getString("subtype")
            }
        }
        val baseURL = ros.getString("tsUrl")
        val urlSuffix = getSuffix(curZldLid, ros)
        return createUrlBuilder(type, baseURL, urlSuffix)
    }

    private fun createWmsBuilder(curZldLid: String?, ros: JSONObject): WmsTileSource {
        var baseURL: String
        var urlSuffix: String?
        baseURL = ros.getString("tsUrl")
        urlSuffix = getSuffix(curZldLid, ros)
        // Every WMS source needs params; crsEPSG and imgFormat are required as well, since
        // getString throws JSONException when they are absent.
        if (!ros.has("params")) {
            throw IllegalStateException("Params needed to configure new wms tile url builder")
        } else {
            val paramsJSON = ros.getJSONObject("params")
            val subtype = paramsJSON.optStringOrNull("subtype")
            val wmsVersion = getVersion(paramsJSON)
            val crsEPSG = paramsJSON.getString("crsEPSG")
            val epsgCode = parseCrs(crsEPSG)
            val wmsLayers = paramsJSON.optStringOrNull("layers")
            val imgFormat = paramsJSON.getString("imgFormat")
            val transparent = JsonHelper.optBoolean(paramsJSON, "transparent", false)

            val style = paramsJSON.optStringOrDefault("style", "")
            // Manual layer switching always uses WMS 1.1.1 whatever the version key says, and it
            // needs a layers string in the zoom level syntax read by parseZoomLevelMap.
            if ("zldLayerSwitchManual" == subtype) {
                if (wmsLayers == null) {
                    throw IllegalArgumentException("layers parameter must be given!")
                }
                val wmsv = WmsVersion.V1_1_1
                val wmsParams = WmsParams(wmsv, baseURL, epsgCode, wmsLayers, imgFormat, style)
                wmsParams.urlSuffix = urlSuffix
                val zl2Layers = parseZoomLevelMap(wmsLayers)
                return WmsLayerSwitchUrlBuilder.createManual(wmsParams, zl2Layers)
            }

            // Scale denominator switching applies only when the version is exactly "1.3.0"; with
            // any other version that subtype falls to the plain WmsTileSource. This path passes
            // only the fetched capabilities, the EPSG code and imgFormat, so layers, style and
            // transparent are not used, and transparent is applied only on the plain path.
            return if ("zldLayerSwitchFromScaleDenom" == subtype && "1.3.0" == wmsVersion) {
                val fetcher = CapsInfoFetcher()
                val wmsCaps = fetcher.fetch(WmsCapabilitiesFactory.create(baseURL, "1.3.0"))
                val wmsUrlBuilder = WmsLayerSwitchUrlBuilder.create(wmsCaps, epsgCode, imgFormat)
                wmsUrlBuilder.urlSuffix = urlSuffix
                wmsUrlBuilder
            } else {
                val wmsParams = WmsParams.create(wmsVersion, baseURL, epsgCode, wmsLayers, imgFormat, style)
                wmsParams.setTransparent(transparent)
                wmsParams.urlSuffix = urlSuffix
                WmsTileSource(wmsParams)
            }
        }
    }

    private fun createWmtsBuilder(curZldLid: String?, ros: JSONObject, cacheDir: File): WmtsTileSource {
        val baseURL = ros.getString("tsUrl")
        val baseUrlSuffix = getSuffix(curZldLid, ros)
        val paramsJSON: JSONObject = ros.getJSONObject("params")
        val subtype = paramsJSON.optStringOrNull("subtype")
        // Subtype calcZoomLevels selects CalcEPSG3857ZoomLevels; any other subtype, or none,
        // selects FromMatrixID.
        val config = WmtsBuilder.Options(if ("calcZoomLevels" == subtype) WmtsBuilder.Options.Mode.CalcEPSG3857ZoomLevels else WmtsBuilder.Options.Mode.FromMatrixID)
        val wmtsBuilder = WmtsBuilder(config)
        val caps = wmtsBuilder.fetchCapabilities(baseURL, cacheDir)
        // params is required because getJSONObject throws without it, and a missing
        // tileMatrixSetId ends in a NullPointerException from !!.
        val tileMatrixSet = paramsJSON.optStringOrNull("tileMatrixSetId")!!
        val style = paramsJSON.optStringOrNull("style")
        val wmtsConfig = WmtsConfig(caps, tileMatrixSet, "", style)

        // imgFormat and layers replace the WmtsConfig values only when their keys exist; otherwise
        // the values from the WmtsConfig constructor stay.
        if (paramsJSON.has("imgFormat")) {
            wmtsConfig.imgFormat = paramsJSON.getString("imgFormat")
        }

        if (paramsJSON.has("layers")) {
            wmtsConfig.layers = paramsJSON.getString("layers")
        }

        val builder = WmtsTileSource(wmtsConfig)
        builder.urlSuffix = baseUrlSuffix
        return builder
    }

    private fun readFirstLayerDef(json: JSONObject): String? {
        if (json.has("ld")) {
            val ldArr = json.getJSONArray("ld")
            if (ldArr.length() > 0) {
                return ldArr.getString(0)
            }
        }
        return null
    }

    private fun getType(ros: JSONObject): String {
        var thetype: String
        // A definition without params counts as a plain tile source ("ts"); with params, a missing
        // "type" throws JSONException.
        if (!ros.has("params")) {
            thetype = "ts"
        } else {
            val paramsJSON = ros.getJSONObject("params")
            thetype = paramsJSON.getString("type")
        }
        return thetype
    }

    private fun getSuffix(curZldLid: String?, ros: JSONObject): String? {
        // A literal "suffix" wins. Only when it is absent is "suffixe" read and passed through
        // AngleMath.resolve with curZldLid, which must then be non-null. An AngleMathException is
        // logged and leaves no suffix.
        var urlSuffix: String? = ros.optStringOrNull("suffix")
        if (urlSuffix == null) {
            urlSuffix = ros.optStringOrNull("suffixe")
            if (urlSuffix != null) {
                try {
                    urlSuffix = AngleMath.resolve(urlSuffix, curZldLid!!)
                } catch (angleMathException: AngleMath.AngleMathException) {
                    ErrorLog.logExceptionWithTag(angleMathException)
                    urlSuffix = null
                }
            }
        }
        return urlSuffix
    }

    private fun parseCrs(crs: String): Int {
        // Both "4326" and "432623857" give the same code; any other string throws
        // IllegalArgumentException.
        return when (crs) {
            "4326", "432623857" -> 432623857
            "3857" -> 3857
            "102100" -> 102100
            "900913" -> 900913
            "102113" -> 102113
            else -> throw IllegalArgumentException("unsupported crs: $crs")
        }
    }

    private fun getVersion(paramsJSON: JSONObject): String {
        return if (paramsJSON.has("version")) {
            paramsJSON.getString("version")
        } else "1.1.1"
    }

    /**
     * Parses entries such as "a[0-2],b[3]" into {0=a, 1=a, 2=a, 3=b}. Each comma-separated entry
     * is trimmed; the text before '[' becomes the layers value and the text inside the brackets is
     * one zoom level or an inclusive range. Entries lacking either bracket are skipped, and a
     * later entry overwrites an earlier one for the same level.
     */
    private fun parseZoomLevelMap(layersDef: String): HashMap<Int, String> {
        val found = layersDef.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()
        val result = HashMap<Int, String>()
        val splitter = Regex("-")
        for (ld in found) {
            val trimmed = ld.trim()
            var idx0 = trimmed.indexOf('[')
            val idx1 = trimmed.indexOf(']')
            if (idx0 == -1 || idx1 == -1) {
                continue
            }
            val layers = trimmed.substring(0, idx0)
            idx0++
            val jRange = trimmed.substring(idx0, idx1)
            if (jRange.contains("-")) {
                val rangeParts = jRange.split(splitter).dropLastWhile { it.isEmpty() }.toTypedArray()
                val zlA = rangeParts[0].trim().toInt()
                val zlB = rangeParts[1].trim().toInt()
                // The do-while with i++ != zlB fills zlA through zlB inclusive; with "[5-3]" the
                // guard skips the loop and nothing is added. A non-numeric bound throws
                // NumberFormatException.
                var i = zlA
                if (i <= zlB) {
                    do {
                        result[i] = layers
                    } while (i++ != zlB)
                }
            } else {
                val zl = jRange.toInt()
                result[zl] = layers
            }
        }

        return result
    }
}
