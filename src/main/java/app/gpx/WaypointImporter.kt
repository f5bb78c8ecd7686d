package app.gpx

import android.content.Context
import android.net.Uri
import org.xml.sax.helpers.DefaultHandler
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory

/**
 * Reads a file (GPX, KML, CSV, ...) into a [TrackRecorder]. XML formats give a SAX handler
 * with [createHandler]; other formats override [importInto].
 */
abstract class WaypointImporter {

    /** The SAX handler that reads the document into [dCol], null for formats that are no XML. */
    open fun createHandler(dCol: TrackRecorder, callback: ImportCallback?): DefaultHandler? = null

    /** Reads [stream] into [dCol]. */
    open fun importInto(ctx: Context, dCol: TrackRecorder, stream: InputStream?, callback: ImportCallback?) {
        if (stream == null) return
        val handler = createHandler(dCol, callback) ?: return
        val factory = SAXParserFactory.newInstance()
        factory.isNamespaceAware = true
        factory.newSAXParser().parse(stream, handler)
    }

    /** Reads the document at [uri] into [dCol]. */
    fun importInto(ctx: Context, dCol: TrackRecorder, uri: Uri, callback: ImportCallback?) {
        val stream = ctx.contentResolver.openInputStream(uri) ?: throw IOException("Can not open $uri")
        stream.use { importInto(ctx, dCol, it, callback) }
    }
}
