/*
 * Small extensions let callers pass the app's point types, a Location or a String straight to
 * Android drawing, database and zip calls, without unpacking coordinates or bytes themselves.
 */
package app.util

import android.database.sqlite.SQLiteDatabase
import android.graphics.Path
import android.location.Location
import geo.GeoPoint
import geo.PointF2
import java.io.ByteArrayInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Extension-function on a [SQLiteDatabase] to close the database, if open.
 */
fun SQLiteDatabase.closeIfOpen() {
    if (isOpen) {
        close()
    }
}

fun Path.lineTo(p: PointF2) {
    lineTo(p.x, p.y)
}

fun Path.moveTo(p: PointF2) {
    moveTo(p.x, p.y)
}

inline fun Location.toLatLng(): GeoPoint {
    return GeoPoint(latitude, longitude)
}


fun ZipOutputStream.writeTextEntry(entryName: String, txt: String) {
    val ze = ZipEntry(entryName)
    putNextEntry(ze)
    // The text is encoded as UTF-8 and copied into the entry opened just above; closeEntry then
    // ends it, so the next putNextEntry starts a separate entry.
    ByteArrayInputStream(txt.toByteArray(Charsets.UTF_8)).use { bis ->
        bis.copyTo(this)
    }
    closeEntry()
}
