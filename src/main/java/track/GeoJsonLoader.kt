package track

import android.content.Context
import app.render.GeometryCollection
import app.track.GeoJsonReader
import com.miberen.mapapp.ErrorHandler
import java.io.InputStream

/**
 * Reads a GeoJSON document from a stream with a [GeoJsonReader].
 */
object GeoJsonLoader {

    /**
     * The geometries of the document in [input], or null when it cannot be read (the reason then goes to
     * [errors], if given).
     */
    @JvmStatic
    fun read(reader: GeoJsonReader, ctx: Context, input: InputStream, errors: ErrorHandler?): GeometryCollection? {
        return try {
            reader.parse(ctx, input.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } catch (e: Exception) {
            errors?.addError("GeoJSON", e.localizedMessage ?: e.toString())
            null
        }
    }
}
