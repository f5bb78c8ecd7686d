package wms

import android.content.Context
import com.miberen.mapapp.InfoItem

/**
 * Information item naming a layer of a WMS service (shown in the layer's info list).
 */
class WmsLayerRef(val serviceUrl: String, val layerName: String) : InfoItem() {

    override fun getLabel(ctx: Context): String? = layerName
}
