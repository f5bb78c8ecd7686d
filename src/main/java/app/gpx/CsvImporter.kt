package app.gpx

import app.gpx.ExportColumns.ExportColumn
import app.util.IsoDateFormat
import app.util.LogUtil
import geo.Waypoint
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.text.ParseException

/**
 * Imports waypoints from a CSV file.
 */
class CsvImporter {

    private val columnSeparator = ";"

    private val columns = ExportColumns.allColumns

    /**
     * Parses the given stream as [Waypoint]s and returns them.
     *
     * @param inStream The stream to be read from.
     * @return A list of [Waypoint]s. Will never return null.
     */
    fun parse(inStream: InputStream): ArrayList<Waypoint> {
        val result = ArrayList<Waypoint>()

        val reader = BufferedReader(InputStreamReader(inStream))

        reader.use { r ->
            readRows(r.readText()).forEach { split ->
                val wpb = WaypointBuilder()

                try {
                    // a malformed number stops reading the remaining columns of the line
                    for ((idx, value) in split.withIndex()) {
                        if (idx < columns.size) {
                            when (columns[idx]) {
                                ExportColumn.Name -> wpb.setName(value.trim())
                                ExportColumn.Description -> wpb.setDesc(value.trim())
                                ExportColumn.Latitude -> {
                                    try {
                                        wpb.setLat(value.toDouble())
                                    } catch (nex: NumberFormatException) {
                                        break
                                    }
                                }
                                ExportColumn.Longitude -> {
                                    try {
                                        wpb.setLon(value.toDouble())
                                    } catch (nex: NumberFormatException) {
                                        break
                                    }
                                }
                                ExportColumn.UTM -> {
                                    // ignored, because it is just an additional representation of the coordinates, the
                                    // coordinates themselves are covered by the lat/lon columns.
                                }
                                ExportColumn.Altitude -> {
                                    try {
                                        wpb.setEle(value.toFloat())
                                    } catch (nex: NumberFormatException) {
                                        break
                                    }
                                }
                                ExportColumn.Time -> {
                                    try {
                                        val d = IsoDateFormat.parseIso8601(value)
                                        wpb.setTime(d.time)
                                    } catch (pex: ParseException) {
                                        // fall back to the current time
                                        wpb.setTime(System.currentTimeMillis())
                                    }
                                }
                                ExportColumn.IconId -> {
                                    try {
                                        wpb.setIconId(value.toInt())
                                    } catch (nex: NumberFormatException) {
                                        break
                                    }
                                }
                            }
                        }
                    }

                    if (wpb.isValid()) {
                        result.add(wpb.build())
                    }
                } catch (ex: Exception) {
                    LogUtil.logException(ex)
                }
            }
        }

        return result
    }

    /**
     * Splits CSV text into rows of fields. A field that starts with a double quote runs to the closing
     * quote and may hold the separator and line breaks; a doubled quote in it stands for one.
     */
    private fun readRows(text: String): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i++]
            if (quoted) {
                if (c != '"') field.append(c)
                else if (text.getOrNull(i) == '"') field.append(text[i++])
                else quoted = false
            } else if (c == '"' && field.isEmpty()) {
                quoted = true
            } else if (c == columnSeparator[0] || c == '\n') {
                row.add(field.toString().removeSuffix("\r"))
                field.setLength(0)
                if (c == '\n') {
                    rows.add(row)
                    row = ArrayList()
                }
            } else {
                field.append(c)
            }
        }
        if (field.isNotEmpty() || row.isNotEmpty()) {
            row.add(field.toString().removeSuffix("\r"))
            rows.add(row)
        }
        return rows
    }

    /**
     * Helper-builder class for later on [Waypoint] construction.
     */
    private class WaypointBuilder {

        private var name: String? = null
        private var desc: String? = null
        private var lat = Double.NaN
        private var lon = Double.NaN
        private var ele = 0f
        private var hasEle = false
        private var time = 0L
        private var iconId = 0

        fun isValid(): Boolean {
            return name != null && !lat.isNaN() && !lon.isNaN()
        }

        fun setEle(ele: Float) {
            this.hasEle = true
            this.ele = ele
        }

        fun setDesc(desc: String) {
            this.desc = desc
        }

        fun setIconId(iconId: Int) {
            this.iconId = iconId
        }

        fun setLat(lat: Double) {
            this.lat = lat
        }

        fun setLon(lon: Double) {
            this.lon = lon
        }

        fun setName(name: String) {
            this.name = name
        }

        fun setTime(time: Long) {
            this.time = time
        }

        /**
         * Creates and returns the waypoint instance with most of the properties being set.
         */
        fun build(): Waypoint {
            val wp = Waypoint(name ?: "", lat, lon, time)
            desc?.let { wp.description = it }
            if (hasEle) wp.setAltitude(ele)
            wp.rank = iconId

            return wp
        }
    }
}
