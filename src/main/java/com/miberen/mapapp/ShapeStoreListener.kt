package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.FileExportUtils.ExportFormat
import java.io.File

/**
 * A store of geo items (waypoints, tracks, routes, shapes, measurements) that can write
 * a selection of its items to a file.
 */
interface ShapeStoreListener {

    /**
     * Writes the items [itemIDs] in [format] to a file in [toDir], named [fileName] if given.
     *
     * @return the written file, or null if there was nothing to write.
     */
    fun export(ctx: Context, format: ExportFormat, toDir: File, fileName: String?, itemIDs: LongArray): File?
}
