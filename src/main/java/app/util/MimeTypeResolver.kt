package app.util

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

/**
 * Helper object to find the correct mime type of a file extension
 */
object MimeTypeResolver {

    /**
     * Find the mime type for the provided file
     *
     * @param ctx The calling [Context]
     * @param uri The [Uri] of the file
     * @return The matching mime type, `text/plain` if no such type was found or `null` if there is no extension
     */
    fun getMimeTypeFromUri(ctx: Context, uri: Uri): String? = getMimeTypeForExtension(FileUtils.getFileNameOrPath(ctx, uri)?.let { FileUtils.getExtension(it) })

    fun getMimeTypeFromFile(file: File): String? = getMimeTypeForExtension(FileUtils.getExtension(file))

    fun getMimeTypeForExtension(_ext: String?): String? {
        if (_ext == null) return null

        var ext = _ext.lowercase(Locale.ROOT)
        ext = if(ext.startsWith(".")) ext.substring(1) else ext

        return lookupMimeType(ext) ?: "text/plain"
    }


    fun lookupMimeType(ext: String?): String? {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: when(ext) {
                "gpx" -> "application/gpx+xml"
                "txt", "csv" -> "text/plain"
                "xml" -> "application/xml"
                "kml" -> "application/vnd.google-earth.kml+xml"
                "kmz" -> "application/vnd.google-earth.kmz"
                "jpg", "jpeg" -> "image/jpeg"
                "pdf" -> "application/pdf"
                "zip" -> "application/zip"
                else -> null
        }
    }


    /**
     * Tries to resolve the mime types for the provided file extensions
     *
     * @param fExts [Array] of file extensions
     * @return [Array] of mimer types or `null` if no type was found
     */
    fun getMimeTypesForExtensions(fExts: Array<String>): Array<String>? {
        val types = mutableListOf<String>()
        fExts.forEach { ext ->
            lookupMimeType(FileUtils.getExtension(ext))?.let { mimeType ->
                types.add(mimeType)
            }
        }

        return if (types.isNotEmpty()) {
            types.toTypedArray()
        } else {
            null
        }
    }
}
