package layer

import com.miberen.mapapp.TiledMapLayer
import geo.GeoPoint

/**
 * A map to show: the tile [layer] with the position ([center], [zoom]) to show it at.
 */
class MapLayerSpec(val layer: TiledMapLayer, val center: GeoPoint, val zoom: Int) {

    /** True once the map is to be shown. */
    var shown: Boolean = false
        private set

    fun setVisible(visible: Boolean) {
        shown = visible
    }
}
