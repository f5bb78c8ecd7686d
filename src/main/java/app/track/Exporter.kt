package app.track

import android.content.Context
import app.render.GeometryCollection
import java.io.File

/** Writes the shapes of a [GeometryCollection] to a file in one format (KML, GeoJSON ...). */
interface Exporter {
    /** Writes [item] to [outFile] and returns the written file. */
    fun export(ctx: Context, outFile: File, item: GeometryCollection): File
}
