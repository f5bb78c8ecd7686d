package com.miberen.mapapp

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import geo.FolderItem
import res.Strings
import app.util.DateFormatter
import app.util.ErrorLog
import app.util.FileUtils
import app.util.GeoUtils
import app.util.MimeTypeResolver
import app.util.getErrorText
import java.util.Locale

/**
 * Helpers for export file names, format detection and sharing files or text with other apps.
 */
object FileExportUtils {

    /**
     * The format to export to.
     */
    enum class ExportFormat {
        GPX, KML, KMZ, TCX, TEXT, CSV, JSON, GEOJSON, MIBEREN_WAYPOINT, PDF, APPLINK
    }

    /**
     * Sets or replaces the file extension to the given format.
     */
    fun withExtension(fileName: String, format: ExportFormat): String {
        val nameFromUri = FileUtils.getExtension(fileName)
        val targetExtension = getExtension(format)
        return if (nameFromUri == null) {
            fileName + targetExtension
        } else {
            if (targetExtension == ".$nameFromUri") {
                fileName
            } else {
                val nameWOExt = fileName.substring(0, fileName.length - nameFromUri.length - 1)
                nameWOExt + targetExtension
            }
        }
    }

    /**
     * Return a Google Maps link for a location
     */
    fun buildMapsUrl(loc: Location): String {
        return "https://maps.google.com/maps?q=" + GeoUtils.formatPrecise(loc.latitude) + "," + GeoUtils.formatPrecise(loc.longitude)
    }

    /**
     * Builds a label from one or more items: the item's name for just one,
     * otherwise the count, the plural and a date stamp.
     */
    fun buildCountLabel(singular: String, plural: String, items: List<FolderItem>): String {
        val preparedFileName = if (items.size == 1)
            items[0].name
        else
            items.size.toString() + "_" + plural + "_" + DateFormatter.formatCompactTimestamp()

        return if (preparedFileName.isBlank()) {
            singular + "_" + DateFormatter.formatCompactTimestamp()
        } else FileUtils.sanitizeFileName(preparedFileName)
    }

    /**
     * Builds a file name from one or more items, ending with the extension of the given format.
     */
    fun buildLabelWithExtension(format: ExportFormat, singular: String, plural: String,
                                items: List<FolderItem>): String {
        val extension = getExtension(format)

        if (items.isEmpty()) return "Empty$extension"

        val label = buildCountLabel(singular, plural, items)

        return if (label.endsWith(extension))
            label
        else
            "$label$extension"
    }

    /**
     * Returns the extension for the given export format. The returned value is including the 'dot'.
     */
    fun getExtension(format: ExportFormat): String {
        return when (format) {
            ExportFormat.GPX -> ".gpx"
            ExportFormat.KML -> ".kml"
            ExportFormat.KMZ -> ".kmz"
            ExportFormat.TEXT -> ".txt"
            ExportFormat.CSV -> ".csv"
            ExportFormat.MIBEREN_WAYPOINT -> ".atlwpz"
            ExportFormat.JSON -> ".json"
            ExportFormat.GEOJSON -> ".geojson"
            ExportFormat.PDF -> ".pdf"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    fun resolveFormat(ctx: Context, uri: Uri?): ExportFormat? {
        if (uri == null) return null

        val fileName = try {
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
                uri.path
            } else {
                var result: String? = null
                ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val idx = if (cursor.moveToFirst()) {
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    } else -1

                    if (idx != -1) result = cursor.getString(idx)
                }

                result
            }
        } catch (e: Exception) {
            ErrorLog.log(e)
            return null
        }

        try {
            val extension = FileUtils.getExtension(fileName) ?: return null
            return when (extension.lowercase(Locale.ROOT)) {
                "atlwpz" -> ExportFormat.MIBEREN_WAYPOINT
                "gpx" -> ExportFormat.GPX
                "geojson" -> ExportFormat.GEOJSON
                "kml" -> ExportFormat.KML
                "kmz" -> ExportFormat.KMZ
                "csv" -> ExportFormat.CSV
                else -> null
            }
        } catch (e: Exception) {
            ErrorLog.log(e)
        }
        return null
    }

    fun getFormatName(ctx: Context, format: ExportFormat): String {
        return when (format) {
            ExportFormat.GPX -> "GPX"
            ExportFormat.KML -> "KML"
            ExportFormat.KMZ -> "KMZ"
            ExportFormat.TEXT -> ctx.getString(Strings.text)
            ExportFormat.CSV -> "CSV"
            ExportFormat.MIBEREN_WAYPOINT -> "MIBEREN Waypoint"
            ExportFormat.JSON -> "JSON"
            ExportFormat.GEOJSON -> "GeoJSON"
            ExportFormat.PDF -> "PDF"
            ExportFormat.APPLINK -> "AppLink"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    /**
     * Viewing URIs is not supported, so this always returns false.
     */
    fun canViewUri(ctx: Context, uri: Uri): Boolean {
        return false
    }

    /**
     * Returns if there is an app to handle the given file.
     *
     * @param fPath the path to the file
     */
    fun canShareFile(ctx: Context, fPath: String): Boolean {
        val mimeType = MimeTypeResolver.getMimeTypeForExtension(FileUtils.getExtension(fPath)) ?: return false
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = mimeType
        return shareIntent.resolveActivityInfo(ctx.packageManager, 0) != null

    }

    /**
     * Open the given file with a view app.
     */
    fun openFile(ctx: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)

        intent.setDataAndType(uri, MimeTypeResolver.getMimeTypeFromUri(ctx, uri))
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK

        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, e.getErrorText(), Toast.LENGTH_LONG).show()
            ErrorLog.log(e)
        }

    }

    /**
     * Share a text.
     */
    fun shareText(ctx: Context, chooserTitle: String, subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        ctx.startActivity(Intent.createChooser(intent, chooserTitle))
    }

    /**
     * Send the given file to other apps using a 'Send File' icon - like GMail to send an email.
     *
     */
    fun shareFile(ctx: Context, uri: Uri, chooserTitle: String) {
        shareFileWithText(ctx, uri, chooserTitle, null, null,
            MimeTypeResolver.getMimeTypeFromUri(ctx, uri))
    }

    /**
     * Send the given file to other apps using a 'Send File' icon - like GMail to send an email.
     */
    fun shareFileWithText(ctx: Context, uri: Uri, chooserTitle: String?, subject: String?,
                          text: String?, mimeType: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = mimeType
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
        }
        intent.setDataAndType(uri, mimeType)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        try {
            val chooser = Intent.createChooser(intent, chooserTitle)
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, e.getErrorText(), Toast.LENGTH_SHORT).show()
            ErrorLog.log(e)
        }
    }
}
