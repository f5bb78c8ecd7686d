package de.miberen.tilemapview.tcs

import android.content.Context
import com.miberen.mapapp.ErrorHandler
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox

/**
 * A user defined tile server layer: tiles are fetched from a base url following a tiling scheme
 * ("Bing" quad keys, "TMS" with the y axis flipped, else the usual z/x/y scheme). The base url
 * may carry the place holders {z}, {x}, {y}, {-y} and {q}; without them z/x/y (or the quad key)
 * is appended to it, followed by the url suffix.
 */
open class CustomTileCacheInfo : TiledMapLayer() {

    /** How the tile urls of the layer are built. */
    class UrlConfig(val urlScheme: String, val urlSuffix: String?)

    /** The init values of a custom tile server layer. */
    open class TileCacheConfig(
        val urlScheme: String,
        baseUrl: String,
        val urlSuffix: String?,
        label: String,
        localCacheName: String,
        imgExt: String?,
        val bbox: BoundingBox?,
        val minZoom: Int,
        val maxZoom: Int,
        val tilePixels: Int,
        cacheable: Boolean,
        overlay: Boolean
    ) : TiledMapLayer.LayerConfig(
        baseUrl, label, localCacheName, imgExt, minZoom, maxZoom, tilePixels, cacheable, overlay
    )

    var urlConfig: UrlConfig = UrlConfig(SCHEME_XYZ, null)
        private set

    /** The area the layer covers, null if unknown. */
    var bounds: BoundingBox? = null

    override fun applyConfig(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorReport: ErrorHandler?) {
        super.applyConfig(ctx, initConfig, errorReport)
        if (initConfig is TileCacheConfig) {
            urlConfig = UrlConfig(initConfig.urlScheme, initConfig.urlSuffix)
            bounds = initConfig.bbox
            maxZoomLevel = initConfig.maxZoom
            tileSizePx = initConfig.tilePixels
            if (initConfig.baseUrl.isBlank()) {
                errorReport?.addError(initConfig.label, "No tile server url given")
            }
        }
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        val base = baseUrl ?: return null
        val suffix = urlConfig.urlSuffix ?: ""
        val scheme = urlConfig.urlScheme
        val y = if (scheme.equals(SCHEME_TMS, ignoreCase = true)) flipY(ty, zoomLevel) else ty
        if (base.contains("{")) {
            return base.replace("{z}", zoomLevel.toString())
                .replace("{x}", tx.toString())
                .replace("{-y}", flipY(ty, zoomLevel).toString())
                .replace("{y}", y.toString())
                .replace("{q}", quadKey(tx, ty, zoomLevel)) + suffix
        }
        return if (scheme.equals(SCHEME_BING, ignoreCase = true)) {
            base + quadKey(tx, ty, zoomLevel) + suffix
        } else {
            "$base$zoomLevel/$tx/$y$suffix"
        }
    }

    companion object {
        const val SCHEME_XYZ = "XYZ"
        const val SCHEME_TMS = "TMS"
        const val SCHEME_BING = "Bing"

        private fun flipY(ty: Long, zoom: Int): Long = (1L shl zoom) - 1 - ty

        /** The Bing quad key of a tile. */
        fun quadKey(tx: Long, ty: Long, zoom: Int): String {
            val sb = StringBuilder()
            for (i in zoom downTo 1) {
                val mask = 1L shl (i - 1)
                var digit = 0
                if (tx and mask != 0L) digit += 1
                if (ty and mask != 0L) digit += 2
                sb.append(digit)
            }
            return sb.toString()
        }
    }
}
