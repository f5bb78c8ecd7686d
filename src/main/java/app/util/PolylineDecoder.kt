package app.util

import geo.GeoPoint
import geo.GeoPoint2
import kotlin.math.roundToLong

/**
 * Encoded polyline format (as used by routing services): each coordinate is stored as the
 * zig-zag, base-32 encoded difference to the previous one, in units of 1e-5 degrees. With
 * elevation, each point carries a third value in centimeters.
 */
class PolylineDecoder {

    /** The points of [encoded]; [withElevation] if every point carries an elevation. */
    @JvmOverloads
    fun decode(encoded: String, withElevation: Boolean = false): ArrayList<GeoPoint> {
        val result = ArrayList<GeoPoint>()
        var index = 0
        var lat = 0L
        var lon = 0L
        var ele = 0L
        val len = encoded.length
        fun next(): Long {
            var shift = 0
            var value = 0L
            var b: Int
            do {
                b = encoded[index++].code - 63
                value = value or ((b and 0x1f).toLong() shl shift)
                shift += 5
            } while (b >= 0x20 && index < len)
            return if (value and 1L != 0L) (value shr 1).inv() else value shr 1
        }
        while (index < len) {
            lat += next()
            if (index >= len) break
            lon += next()
            val gp = GeoPoint(lat / 1e5, lon / 1e5)
            if (withElevation && index < len) {
                ele += next()
                gp.setAltitude((ele / 100.0).toFloat())
            }
            result.add(gp)
        }
        return result
    }

    /** [points] as an encoded polyline (without elevation). */
    fun encode(points: List<GeoPoint2>): String {
        val sb = StringBuilder()
        var prevLat = 0L
        var prevLon = 0L
        for (p in points) {
            val lat = (p.latitude * 1e5).roundToLong()
            val lon = (p.longitude * 1e5).roundToLong()
            encodeValue(lat - prevLat, sb)
            encodeValue(lon - prevLon, sb)
            prevLat = lat
            prevLon = lon
        }
        return sb.toString()
    }

    private fun encodeValue(v: Long, sb: StringBuilder) {
        var value = if (v < 0) (v shl 1).inv() else v shl 1
        while (value >= 0x20) {
            sb.append(((0x20L or (value and 0x1f)) + 63).toInt().toChar())
            value = value shr 5
        }
        sb.append((value + 63).toInt().toChar())
    }
}
