package app.caps

import android.content.Context
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import java.io.File

/**
 * WMS Layer that has a cutoff time to check for valid entries.
 */
class ExpirableWmsTileLayer : CustomWMSTiledMapLayer() {

    /**
     * Files last modified before this time are treated as outdated.
     * Starts at the creation time and can be changed using [setCutoffTime].
     */
    private var cutoffTime = 0L

    init {
        outOfBoundsTile = "tile_oob_miberen_sl_white.png"
        retryPolicy = TiledMapLayer.RetryPolicy.NoRetry
        retrieveMode = TiledMapLayer.TileRetrieveMode.TileRetrieve
        cutoffTime = System.currentTimeMillis()
    }

    fun setCutoffTime(time: Long) {
        this.cutoffTime = time
    }

    fun setBoundingBox(bbox: BoundingBox) {
        setBounds(bbox)
    }

    override fun importFile(ctx: Context, file: File): Boolean {
        return file.lastModified() < cutoffTime
    }
}
