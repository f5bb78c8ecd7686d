package app.track

import android.content.Context
import app.render.GeometryCollection
import java.io.File

/**
 * Writes the shapes of a [GeometryCollection] as a GeoJSON FeatureCollection.
 */
class GeoJsonWriter : Exporter {

    override fun export(ctx: Context, outFile: File, item: GeometryCollection): File {
        outFile.writeText(item.toGeoJson().toString(), Charsets.UTF_8)
        return outFile
    }
}
