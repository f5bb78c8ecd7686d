/*
 * Builds tile image URLs for several web tile schemes from a base URL, an optional suffix, and a
 * tile's x, y and zoom. Each subclass lays out buildTileUrl its own way: Bing quadkeys, Google
 * query parameters, OSM z/x/y paths, TMS with the row flipped, and z/y/x paths. The base class
 * returns 0 for all zoom queries, and only Bing overrides getZoomLevel.
 */
package com.miberen.mapapp

import java.util.Locale
import kotlin.math.pow

abstract class TileSource protected constructor(val baseUrl: String, val urlSuffix: String?) :
    OverlaySource {

    override fun getUrl(): String = baseUrl

    override fun getMinZoom(zoomLevel: Int): Int = 0

    override fun getMaxZoom(zoomLevel: Int): Int = 0

    override fun getZoomLevel(): Int {
        return 0
    }

    companion object {
        /**
         * Adds a trailing slash only when it is missing: "tiles" becomes "tiles/", while "tiles/"
         * stays as it is.
         */
        private fun appendSlash(url: String): String {
            var sb = url
            if (!url.endsWith("/")) sb = "$sb/"
            return sb
        }
    }

    class BingTileSource(
            baseUrl: String,
            urlSuffix: String?,
            withMarket: Boolean
    ) : TileSource(baseUrl, urlSuffix) {

        private val queryString: String?
        private val zoomLevel = 1

        /**
         * The market parameter starts the query with "?" when there is no suffix and with "&"
         * otherwise, so no suffix and an en-US locale give "?mkt=en-US". An empty result is stored
         * as null, so buildTileUrl skips it.
         */
        init {
            val sb = StringBuilder()
            if (urlSuffix != null) sb.append(urlSuffix)
            if (withMarket) {
                val locale = Locale.getDefault()
                sb.append(if (urlSuffix == null) "?" else "&")
                sb.append("mkt=").append(locale.language).append("-").append(locale.country)
            }
            queryString = if (sb.isNotEmpty()) {
                sb.toString()
            } else null
        }

        override fun getZoomLevel(): Int {
            return zoomLevel
        }

        // Bing quadkey: one digit per zoom level, x bit adds 1, y bit adds 2
        private fun toQuadKey(x: Long, y: Long, z: Int): String {
            // Walks from the highest bit down; infix shl binds more loosely than minus, so the
            // mask is 1L shl (i - 1). Example: x=3, y=1, z=2 gives digit 1 at bit 2 and digit 3 at
            // bit 1, so "13"; zoom 0 gives an empty string.
            val sb = StringBuilder()
            for (i in z downTo 1) {
                val bitToCheck = 1L shl i - 1
                var b = 0
                if (x and bitToCheck != 0L) {
                    b += 1
                }
                if (y and bitToCheck != 0L) {
                    b += 1
                    b += 1
                }
                sb.append(b)
            }
            return sb.toString()
        }

        override fun getProviderName(): String = "bing"

        override fun buildTileUrl(x: Long, y: Long, zoom: Int): String {
            val quadKey = toQuadKey(x, y, zoom)
            val sb = StringBuilder()
            // The quadkey is appended directly after baseUrl, with no separator added.
            sb.append(baseUrl).append(quadKey)
            if (queryString != null) {
                sb.append(queryString)
            }
            return sb.toString()
        }
    }

    class GoogleTileSource(baseUrl: String, urlSuffix: String?) : TileSource(baseUrl, urlSuffix) {

        override fun getProviderName(): String = "google"

        override fun buildTileUrl(x: Long, y: Long, zoom: Int): String {
            val sb = StringBuilder()
            sb.append(baseUrl)
            // No separator is inserted before "x=", so the parameters follow baseUrl exactly as it
            // was given.
            sb.append("x=$x")
            sb.append("&y=$y")
            sb.append("&z=$zoom")
            if (urlSuffix != null) sb.append(urlSuffix)
            return sb.toString()
        }
    }

    class OsmTileSource(baseUrl: String, urlSuffix: String? = null) : TileSource(appendSlash(baseUrl), urlSuffix) {

        override fun getProviderName(): String {
            return "osm"
        }

        override fun buildTileUrl(x: Long, y: Long, zoom: Int): String {
            // baseUrl has already passed through appendSlash, so zoom 5, x 10, y 12 on base
            // "tiles" gives "tiles/5/10/12".
            val sb = StringBuilder(baseUrl).append(zoom).append("/").append(x).append("/").append(y)
            if (urlSuffix != null) sb.append(urlSuffix)
            return sb.toString()
        }
    }

    class TmsTileSource(baseUrl: String, urlSuffix: String?) : TileSource(baseUrl, urlSuffix) {
        override fun getProviderName(): String {
            return "tms"
        }

        /**
         * Built from the raw base URL, so the delegate's own constructor adds the trailing slash.
         */
        private val osmDelegate = OsmTileSource(baseUrl, urlSuffix)

        // TMS counts tile rows from the bottom, so the row is flipped before delegating
        override fun buildTileUrl(x: Long, y: Long, zoom: Int): String {
            // Example: zoom 2 has 4 rows, so y 0 becomes 3 and y 3 becomes 0.
            val tms_y = 2.0.pow(zoom.toDouble()) - y - 1
            return osmDelegate.buildTileUrl(x, tms_y.toLong(), zoom)
        }
    }

    class ZyxTileSource(baseUrl: String, urlSuffix: String?) : TileSource(baseUrl, urlSuffix) {

        override fun getProviderName(): String = "zyx"

        override fun buildTileUrl(x: Long, y: Long, zoom: Int): String {
            // Same layout as OSM but with y before x; here baseUrl does not go through
            // appendSlash.
            val sb = StringBuilder(baseUrl).append(zoom).append("/").append(y).append("/").append(x)
            if (urlSuffix != null) sb.append(urlSuffix)
            return sb.toString()
        }
    }
}
