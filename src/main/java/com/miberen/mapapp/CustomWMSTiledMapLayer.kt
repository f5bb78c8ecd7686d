/*
 * Configures a tiled map layer that fetches tiles from a WMS server and keeps its settings in a
 * JSON-serialisable form. The path runs through applyConfig, which accepts only a WmsInitConfig.
 * It takes the tile size and WGS84 bounds from that config, builds WmsParams, keeps the
 * capabilities URL and layer names, creates the WmsTileSource and only then clears the inherited
 * uninitialized flag. getTileUrl asks that tile source for a URL for each in-bounds tile, so it
 * yields null until applyConfig or setWmsClient has supplied one. WmsLayerConfig round-trips its
 * fields through toJson and fromJson, and WmsInitConfig carries it into applyConfig.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.ErrorLog
import geo.BoundingBox
import geo.SridBoundingBox
import org.json.JSONException
import org.json.JSONObject
import wms.WmsLayerNames
import wms.WmsLayerRef
import wms.WmsParams
import wms.WmsTileSource

/**
 * A custom WMS layer.
 */
open class CustomWMSTiledMapLayer : OobTiledMapLayer() {

    /**
     * Stays null until applyConfig or setWmsClient assigns it; while null, getTileUrl returns null
     * even for tiles inside the bounds.
     */
    private var wmsClient: WmsTileSource? = null

    /**
     * Set only by applyConfig; createTileList returns null while either this or layerNames is
     * still null.
     */
    private var capsUrl: String? = null
    private var layerNames: String? = null

    /**
     * Starts as the whole-world box and is replaced by the config's bbox84 in applyConfig;
     * computeBounds reports it.
     */
    private var bounds84: BoundingBox = BoundingBox.world()

    override fun computeBounds(): BoundingBox {
        return bounds84
    }

    override fun setBounds(value: BoundingBox) {
        this.bounds84 = value
    }

    /**
     * The inherited flag starts true here and is cleared only as the last step of applyConfig, so
     * a layer whose configuration threw partway stays marked uninitialized.
     */
    init {
        uninitialized = true
    }

    fun getLayerNames(): String? {
        return layerNames
    }

    fun getWmsClient(): WmsTileSource? {
        return wmsClient
    }

    fun setWmsClient(wmsClient: WmsTileSource?) {
        this.wmsClient = wmsClient
    }

    /**
     * Returns null for tiles outside the bounds; for in-bounds tiles it also returns null when no
     * client is set. The square tileSizePx is passed as both the width and height of the request,
     * and each in-bounds call is logged.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        if (isTileInBounds(tx, ty, zoomLevel)) {
            val wmsUrl = wmsClient?.buildUrl(tx, ty, zoomLevel, tileSizePx, tileSizePx)
            ErrorLog.logMessage("wmsUrl: $wmsUrl")
            return wmsUrl
        }
        return null
    }

    /**
     * The type check runs before super, so the base class never receives a non-WMS config. The
     * remaining steps fill in the layer state, and uninitialized is reset only after the tile
     * source exists.
     */
    override fun applyConfig(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorReport: ErrorHandler?) {
        if (initConfig !is WmsInitConfig) {
            throw IllegalArgumentException("initConfig must be of type WMSTCInitConfig!!")
        }
        super.applyConfig(ctx, initConfig, errorReport)

        val wmsConfig = (initConfig as WmsInitConfig).wmsExtra
        // Copied from the init config so that getTileUrl requests images of this pixel size.
        this.tileSizePx = initConfig.pixelTileSize
        setBounds(wmsConfig.bbox84)

        val params = WmsParams.create(
            wmsConfig.wmsVersion,
            wmsConfig.getMapUrl,
            wmsConfig.crsType,
            wmsConfig.layerNames,
            wmsConfig.imgFormat,
            wmsConfig.styles,
        )
        // Transparency is not part of the create call, so it is applied to the params afterwards.
        params.setTransparent(wmsConfig.transparent)

        this.capsUrl = wmsConfig.capsUrl
        this.layerNames = wmsConfig.layerNames

        this.wmsClient = WmsTileSource(params)

        uninitialized = false
    }

    /**
     * Keeps the base class file naming and only adds a log line.
     */
    override fun getTileCacheFile(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        val wmsLocalName = super.getTileCacheFile(tileX, tileY, zoomLevel)
        ErrorLog.logMessage("wmsLocalName: $wmsLocalName")
        return wmsLocalName
    }

    /**
     * Only return a valid layer if capsUrl and layer names are set!
     */
    override fun createTileList(ctx: Context): List<WmsLayerRef>? {
        // Example: with both values set, a names string that splits into two layers still yields a
        // one-element list built from the first layer only.
        val capsURL = this.capsUrl ?: return null

        val names = this.layerNames ?: return null

        val refs = WmsLayerNames.split(names)
        return listOf(WmsLayerRef(capsURL, refs.first()))
    }

    /**
     * The WMS extra container.
     *
     * @property capsUrl        GetCapabilities URL.
     * @property getMapUrl      GetMap URL.
     * @property styles         If no styles value exists, an empty string shall be used.
     */
    class WmsLayerConfig(
        val wmsVersion: String,
        val crsType: Int,
        val capsUrl: String?,
        val getMapUrl: String,
        var layerNames: String,
        val styles: String,
        val imgFormat: String,
        val projBounds: SridBoundingBox,
        val bbox84: BoundingBox,
    ) : TextPair() {

        /**
         * Not a constructor parameter, so it defaults to false, and fromJson overwrites it only
         * when the key is present.
         */
        var transparent: Boolean = false

        /**
         * capsUrl is written only when non-null, so fromJson reads it back as null. Both bounds
         * are stored as their serial strings, which fromJson turns back into objects through the
         * matching parse methods.
         */
        fun toJson(): String {
            val jo = JSONObject()
            jo.put("wmsVersion", wmsVersion)
            jo.put("crsType", crsType)
            if (capsUrl != null) {
                jo.put("capsUrl", capsUrl)
            }
            jo.put("getMapUrl", getMapUrl)
            jo.put("layerNames", layerNames)
            jo.put("styles", styles)
            jo.put("imgFormat", imgFormat)
            jo.put("transparent", transparent)
            jo.put("projBounds", projBounds.toSerialString())
            jo.put("bbox84", bbox84.toSerialString())

            return jo.toString()
        }

        companion object {

            /**
             * Returns null for null input, a missing required key, an unparsable projBounds or
             * bbox84, or a JSONException, which is logged. projBounds and bbox84 are not in the
             * key check, so when either is absent getString throws and the result is null.
             */
            fun fromJson(src: String?): WmsLayerConfig? {
                if (src == null) return null

                try {
                    val jo = JSONObject(src)

                    if (!jo.has("wmsVersion") || !jo.has("crsType") || !jo.has("layerNames") || !jo.has(
                            "getMapUrl"
                        ) || !jo.has("imgFormat")
                    ) {
                        return null
                    }
                    val sridBBox = SridBoundingBox.parse(jo.getString("projBounds"))
                    if (sridBBox != null) {
                        val wmsVersion = jo.getString("wmsVersion")
                        val crsType = jo.getInt("crsType")
                        val capsUrl = if (jo.has("capsUrl")) jo.getString("capsUrl") else null
                        val getMapUrl = jo.getString("getMapUrl")
                        val layerNames = jo.getString("layerNames")
                        // A missing styles key falls back to the empty value that the styles
                        // property doc requires.
                        val styles = if (jo.has("styles")) jo.getString("styles") else ""
                        val imgFormat = jo.getString("imgFormat")
                        val bbox84 = BoundingBox.parse(jo.getString("bbox84")) ?: return null

                        WmsLayerConfig(
                            wmsVersion,
                            crsType,
                            capsUrl,
                            getMapUrl,
                            layerNames,
                            styles,
                            imgFormat,
                            sridBBox,
                            bbox84
                        ).apply {
                            if (jo.has("transparent")) {
                                this.transparent = jo.getBoolean("transparent")
                            }
                            // apply is inline, so this return exits fromJson itself with the
                            // finished config.
                            return this
                        }
                    }
                } catch (e: JSONException) {
                    ErrorLog.logExceptionWithTag(e)
                }

                return null
            }
        }
    }

    /**
     * Generic WMS init config.
     */
    class WmsInitConfig(
        val wmsExtra: WmsLayerConfig,
        label: String,
        localCacheName: String,
        imgFileExt: String?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int = 256,
        tiledOverlay: Boolean = false,
    ) : TiledMapLayer.LayerConfig(
        wmsExtra.getMapUrl,
        label,
        localCacheName,
        imgFileExt,
        minZoom,
        maxZoom,
        tileSize,
        true,
        tiledOverlay
    )
}
