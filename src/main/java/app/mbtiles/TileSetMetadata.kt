package app.mbtiles

import android.database.sqlite.SQLiteDatabase
import geo.BoundingBox
import java.io.File

/**
 * The metadata of an MBTiles file (its `metadata` table: name, type, description, version, format,
 * bounds, minzoom, maxzoom). Missing zoom levels are taken from the `tiles` table.
 */
class TileSetMetadata private constructor(db: SQLiteDatabase, close: Boolean) {

    private val values = HashMap<String, String>()

    var name: String? = null
        private set
    var type: String? = null
        private set
    var description: String? = null
        private set
    var version: String? = null
        private set
    var format: String? = null
        private set
    var minZoom: Int = 0
        private set
    var maxZoom: Int = 0
        private set
    var tileSize: Int = 256
        private set

    /** The bounds of the tile set, null when the file gives none (or none that can be read). */
    var bounds: BoundingBox? = null
        private set

    /** The bounds as written in the file ("west,south,east,north"). */
    var boundsText: String? = null
        private set

    /** Reads the metadata of an open database, which stays open. */
    constructor(db: SQLiteDatabase) : this(db, false)

    /** Opens [file] read-only, reads its metadata and closes it again, also when reading fails. */
    constructor(file: File) : this(openReadOnly(file), true)

    init {
        try {
            db.query("metadata", arrayOf("name", "value"), null, null, null, null, null).use { c ->
                while (c.moveToNext()) {
                    val key = c.getString(0) ?: continue
                    values[key.lowercase()] = c.getString(1) ?: ""
                }
            }
            name = values["name"]
            type = values["type"]
            description = values["description"]
            version = values["version"]
            format = values["format"]
            tileSize = values["tilesize"]?.trim()?.toIntOrNull() ?: 256

            val minZ = values["minzoom"]?.trim()?.toIntOrNull()
            val maxZ = values["maxzoom"]?.trim()?.toIntOrNull()
            if (minZ != null && maxZ != null) {
                minZoom = minZ
                maxZoom = maxZ
            } else {
                db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null).use { c ->
                    if (c.moveToFirst() && !c.isNull(0)) {
                        minZoom = minZ ?: c.getInt(0)
                        maxZoom = maxZ ?: c.getInt(1)
                    }
                }
            }

            boundsText = values["bounds"]
            bounds = boundsText?.let { parseBounds(it) }
        } finally {
            if (close) db.close()
        }
    }

    /** The bounds to use when the file gives none: the whole world. */
    val fallbackBbox: BoundingBox
        get() = BoundingBox.world()

    /** A metadata value by its name, or null. */
    fun getValue(key: String): String? = values[key.lowercase()]

    companion object {
        private fun openReadOnly(file: File): SQLiteDatabase {
            require(file.isFile) { "Not a file: ${file.absolutePath}" }
            return SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        }

        /**
         * Parses MBTiles bounds "west,south,east,north" (degrees); null when malformed.
         */
        fun parseBounds(text: String): BoundingBox? {
            val parts = text.split(",").map { it.trim().toDoubleOrNull() }
            if (parts.size != 4 || parts.any { it == null }) return null
            val west = parts[0]!!
            val south = parts[1]!!
            val east = parts[2]!!
            val north = parts[3]!!
            return BoundingBox(north, east, south, west)
        }
    }
}
