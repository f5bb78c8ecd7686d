/*
 * Lists layer records whose cache_intern column is "0" and works out how much storage each one's
 * files use, exposing the list and a status line as Compose state. On creation it wraps each
 * record in a size holder and starts a main-thread coroutine that scans the layers one after
 * another on the IO dispatcher. After each scan the list is re-sorted by disk size and the status
 * text is updated. The coroutine scope is cancelled in onCleared, which stops any scans still
 * queued.
 */
package com.miberen.mapapp.jpc

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerDatabase.LayerRecord
import app.bulkdownload.LayerRepository
import app.util.ErrorLog
import app.util.FileCollector
import app.util.FileUtils
import com.miberen.mapapp.MapFileStorage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LayerCacheViewModel(app: Application): AndroidViewModel(app) {

    /**
     * Only layerInfo takes part in the generated equals and hashCode, because the counters are
     * body properties. CacheSizeCounter updates them during a scan, and pending stays true until
     * that layer's scan has finished.
     */
    data class LayerInfoAndCacheDataSize(val layerInfo: LayerRecord) {
        var pending = true
        var totalBytes: Long = 0
        var diskBytes: Long = 0
        var fileCount: Long = 0
    }

    private val database: LayerDatabase = LayerDatabase.getOrCreate(app.applicationContext)
    private val scope = CoroutineScope(Dispatchers.Main)

    val statusText = mutableStateOf<String?>(null)
    val layers = mutableStateListOf<LayerInfoAndCacheDataSize>()

    init {
        loadLayers()
    }

    private fun loadLayers() {
        val cacheLayerItems = database.queryLayerInfos("cache_intern=?", arrayOf("0")).map {
            LayerInfoAndCacheDataSize(it)
        }
        layers.addAll(cacheLayerItems)
        // Until the first scan ends, every layer counts as running.
        statusText.value = "${layers.size} processes running..."

        val rootDir = MapFileStorage.getRootStorageDir(getApplication<Application>().applicationContext)
        val blockSize = FileUtils.instance.getBlockSize(rootDir)

        // The loop iterates this fixed copy because refreshLayerList clears and refills layers
        // while scans are still going on.
        val layerSnapshot = layers.toList()

        scope.launch {
            layerSnapshot.forEach { layerCacheItem ->
                withContext(Dispatchers.IO) {
                    buildLayerFile(layerCacheItem.layerInfo)?.let { root ->
                        ErrorLog.logWarning("layer: ${layerCacheItem.layerInfo.label} -> ${root.absolutePath}")
                        FileUtils.instance.collectFiles(root, CacheSizeCounter(layerCacheItem, blockSize))
                    }
                    // a layer without a cache file is done as well
                    layerCacheItem.pending = false
                }
                // Refreshing after every layer lets sizes show up one by one. The pending count
                // drops by one each time, and the status becomes null after the last layer.
                refreshLayerList(layerSnapshot)
            }
        }
    }

    /**
     * Sorting runs off the main thread, while the state list is replaced on Main. For example,
     * disk sizes 8192, 0 and 4096 are shown as 8192, 4096, 0.
     */
    private fun refreshLayerList(items: List<LayerInfoAndCacheDataSize>) {
        var layerItems = items
        scope.launch {
            layerItems = withContext(Dispatchers.Default) {
                layerItems.sortedByDescending { it.diskBytes }
            }
            layers.clear()
            layers.addAll(layerItems)
            ErrorLog.logWarning("sorted layers: ${layerItems.size}")
            val pendingCount = layerItems.filter { it.pending }.size
            if (pendingCount > 0) {
                statusText.value = "$pendingCount process running..."
            } else {
                statusText.value = null
            }
        }
    }

    /**
     * Looks up the tiled layer for the record's id and returns the storage file the cache scan
     * starts from. Null means there is nothing to count.
     */
    private fun buildLayerFile(layerRecord: LayerRecord): File? {
        val context = getApplication<Application>().applicationContext
        val tmsLayer = database.getTiledMapLayer(context, LayerRepository.LayerId.fromLayerRecord(layerRecord))

        return MapFileStorage.getLayerDatabaseFile(context, tmsLayer)
    }

    private class CacheSizeCounter(private val layerItem: LayerInfoAndCacheDataSize, private val blockSize: Long) :
        FileCollector.BaseFileCollector<File>()
    {
        /**
         * Entries that are not regular files add nothing.
         */
        override fun scanFile(t: File) {
            if (t.isFile) {
                layerItem.fileCount++
                layerItem.totalBytes += t.length()
                // size on disk, rounded up to whole blocks
                layerItem.diskBytes += FileUtils.instance.roundUpToMultiple(t.length(), blockSize)

            }
        }
    }

    /**
     * Cancelling before super stops later refreshes from writing to state after the model is
     * cleared.
     */
    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }
}
