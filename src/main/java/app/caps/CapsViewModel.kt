package app.caps

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.ErrorHandler
import geo.BoundingBox
import geo.SridBoundingBox
import org.json.JSONArray
import org.json.JSONObject
import wms.WmsCapabilities

/**
 * State of the WMS wizard: the capabilities URL the user entered and the capabilities read from it.
 */
class CapsViewModel : ViewModel() {

    val url = MutableLiveData<String?>(null)

    val capsInfo = MutableLiveData<WmsCapabilities?>(null)

    fun setUrl(capsUrl: String) {
        url.value = capsUrl
    }

    fun getUrl(): String? = url.value

    fun setCapsInfo(caps: WmsCapabilities) {
        capsInfo.value = caps
    }

    fun getCapsInfo(): WmsCapabilities? = capsInfo.value

    /** The (not yet stored) layer that the wizard sets up. */
    fun getLayerRecord(): LayerDatabase.LayerRecord {
        val caps = capsInfo.value
        val label = caps?.title?.takeIf { it.isNotBlank() } ?: url.value ?: ""
        return LayerDatabase.LayerRecord(-1L, label, null).apply {
            userDefined = true
            burl = caps?.getMapUrl ?: url.value
        }
    }

    /** The layers picked on the layer page. */
    var pickedLayers: List<WmsCapabilities.Layer> = emptyList()

    /**
     * Stores the picked layers of the service as one new WMS layer (Web Mercator where the layers offer it,
     * else EPSG:4326); null when nothing is picked or the layer cannot be set up.
     */
    fun saveLayer(ctx: Context): LayerDatabase.LayerRecord? {
        val caps = capsInfo.value ?: return null
        val picked = pickedLayers
        if (picked.isEmpty()) return null
        val getMapUrl = caps.getMapUrl ?: url.value ?: return null

        val crs = picked.flatMap { it.crs }
        val epsg = when {
            crs.any { it.equals("EPSG:3857", ignoreCase = true) } -> 3857
            crs.any { it.equals("EPSG:900913", ignoreCase = true) } -> 900913
            else -> 4326
        }
        val format = caps.formats.firstOrNull { it.equals("image/png", ignoreCase = true) }
            ?: caps.formats.firstOrNull() ?: "image/png"
        val imgExt = if (format.contains("jpeg", ignoreCase = true) || format.contains("jpg", ignoreCase = true)) "jpg" else "png"
        val label = picked.first().title?.takeIf { it.isNotBlank() } ?: picked.first().name
        val cacheName = "wms_" + label.replace(Regex("[^A-Za-z0-9_-]"), "_")

        val bbox = BoundingBox.world()
        val config = CustomWMSTiledMapLayer.WmsLayerConfig(
            caps.version.versionString,
            epsg,
            url.value,
            getMapUrl,
            picked.joinToString(",") { it.name },
            "",
            format,
            SridBoundingBox(bbox.west, bbox.south, bbox.north, bbox.east, 4326),
            bbox
        )
        config.firstText = label
        config.secondText = cacheName

        val errors = ErrorHandler()
        val layer = CustomWMSTiledMapLayer()
        layer.applyConfig(ctx, CustomWMSTiledMapLayer.WmsInitConfig(config, label, cacheName, imgExt, 0, 20), errors)
        if (errors.hasErrors()) return null
        return LayerDatabase.getInstance(ctx).insertWmsLayer(ctx, layer, config)
    }

    /** The service configuration read so far, or null before capabilities were loaded. */
    fun getWmsConfig(): WmsConfig? {
        val caps = capsInfo.value ?: return null
        return WmsConfig(url.value, caps)
    }

    class WmsConfig(val capsUrl: String?, val caps: WmsCapabilities) {
        fun toJson(): String {
            return JSONObject().apply {
                put("capsUrl", capsUrl ?: JSONObject.NULL)
                put("version", caps.version.toString())
                put("title", caps.title ?: JSONObject.NULL)
                put("getMapUrl", caps.getMapUrl ?: JSONObject.NULL)
                put("formats", JSONArray(caps.formats))
                put("layers", JSONArray(caps.layers.map { it.name }))
            }.toString()
        }
    }
}
