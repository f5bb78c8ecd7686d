/*
 * Base for secondary caches that need no setup and write each download under a temporary name
 * first.
 */
package com.miberen.mapapp

import android.content.Context
import java.io.File

abstract class DownloadStepBase : SecondaryCache {

    protected val result: TileLayerConfig.InitCallback? = null

    override fun setup(ctx: Context, config: TileLayerConfig) {
        // nothing to implement
    }

    /**
     * Returns the temporary download destination for the given file.
     *
     * @param outFile The real file where the download should be stored after completion.
     */
    protected fun getDownloadTempFile(outFile: File): File {
        // For example, /tiles/a.png maps to /tiles/a.png.dwn in the same directory.
        return File(outFile.parentFile, "${outFile.name}.dwn")
    }
}
