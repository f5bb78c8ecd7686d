package app.gpx

import android.content.Context
import java.io.File

/**
 * Writes a list of items ([T]: waypoints, tracks, routes) to a file of one format.
 */
abstract class FileExporter<in T> {

    /**
     * Writes [items] to [outFile]; [name] is the document name where the format has one.
     * Returns the written file.
     */
    abstract fun export(ctx: Context, outFile: File, items: List<T>, name: String? = null): File?
}
