package render

import android.app.Application
import android.content.Context
import com.miberen.mapapp.SecondaryCache
import com.miberen.mapapp.TileLayerConfig
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.renderer.DirectRenderer
import org.mapsforge.map.layer.renderer.RendererJob
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture
import java.io.File
import java.io.FileOutputStream

/**
 * Renders the tiles of a Mapsforge vector map file on the device: a tile asked for is drawn
 * with the theme of the [RenderConfig] and written as PNG to the tile file of the disk cache.
 */
class MapsforgeCache(ctx: Context, mapFile: File, config: RenderConfig) : SecondaryCache {

    private val dataStore: MapFile
    private val renderer: DirectRenderer
    private val displayModel = DisplayModel()
    private var renderThemeFuture: RenderThemeFuture

    init {
        // the library's INSTANCE starts without a context; it needs the application's (cache folder, assets)
        val app = ctx.applicationContext as Application
        synchronized(MapsforgeCache::class.java) {
            if (graphicFactoryApp !== app) {
                AndroidGraphicFactory.createInstance(app)
                graphicFactoryApp = app
            }
        }
        dataStore = MapFile(mapFile)
        renderer = DirectRenderer(dataStore, AndroidGraphicFactory.INSTANCE, null, true, null)
        renderThemeFuture = createThemeFuture(config)
    }

    private fun createThemeFuture(config: RenderConfig): RenderThemeFuture =
        RenderThemeFuture(AndroidGraphicFactory.INSTANCE, config.createRenderTheme(), displayModel).also {
            it.run()
        }

    /** Takes the theme of a changed [RenderConfig]. */
    override fun setup(ctx: Context, tileLayerConfig: TileLayerConfig) {
        if (tileLayerConfig !is RenderConfig) return
        synchronized(this) {
            renderThemeFuture.decrementRefCount()
            renderThemeFuture = createThemeFuture(tileLayerConfig)
        }
    }

    /**
     * Renders the tile into [tileFile].
     *
     * @return true if the tile lies in the map and was written, false otherwise.
     */
    override fun hasTile(x: Long, y: Long, zoom: Int, tileFile: File): Boolean {
        val tile = Tile(x.toInt(), y.toInt(), zoom.toByte(), TILE_SIZE)
        val theme = synchronized(this) {
            renderThemeFuture.also { it.incrementRefCount() }
        }
        val job = RendererJob(tile, dataStore, theme, displayModel, 1f, false, false)
        val bitmap = try {
            renderer.executeJob(job)
        } finally {
            theme.decrementRefCount()
        } ?: return false
        return try {
            tileFile.parentFile?.mkdirs()
            FileOutputStream(tileFile).use { bitmap.compress(it) }
            true
        } finally {
            bitmap.decrementRefCount()
        }
    }

    companion object {
        /** Edge length of the rendered tiles in pixels. */
        const val TILE_SIZE = 256

        /** The application [AndroidGraphicFactory.INSTANCE] was created with. */
        private var graphicFactoryApp: Application? = null
    }
}
