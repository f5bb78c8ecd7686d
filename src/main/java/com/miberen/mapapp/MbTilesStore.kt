/*
 * Reads and writes map tiles in the tiles table of an MBTiles SQLite database, whose rows are
 * stored flipped relative to the caller's tile rows. Methods taking caller rows (hasTile,
 * insertTile via toMbTileCoords, readTileBytes and the bitmap loaders) convert them with flipRow.
 * queryTileBytes, by contrast, expects a row that is already flipped. Failures in hasTile,
 * insertTile and countTiles are logged and reported as false or 0, while queryTileBytes and its
 * callers let database errors propagate.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.util.logExceptionWithTag
import java.io.IOException
import java.io.InputStream
import kotlin.math.pow

/**
 * Basic helper class to deal with mbtiles-files
 * Only handles very basic access to values in the tiles table.
 */
class MbTilesStore {

    // ------------------------------ BASIC LEVEL : raw method ------------------------------

    fun hasTile(db: SQLiteDatabase, tx: Long, ty: Long, zoom: Int): Boolean {
        // flipRow computes 2^zoom - row - 1. At zoom 3, row 2 becomes 8 - 2 - 1 = 5, and applying
        // it again gives back 2.
        val ty2 = flipRow(ty, zoom)
        val args = arrayOf(
            zoom.toString(),
            tx.toString(),
            ty2.toString()
        )

        // This stays false both when no row matches and when the query throws.
        var result = false
        try {
            db.rawQuery(
                "SELECT 1 FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                args
            ).use { c -> result = c.moveToFirst() }
        } catch (e: Exception) {
            e.logExceptionWithTag()
        }
        return result
    }

    /**
     * Returns the byte count of the stored tile, or 0 if the insert failed or threw, so callers
     * can add up stored bytes directly.
     */
    fun insertTile(db: SQLiteDatabase, tile: TileRequest, tileData: ByteArray): Int {
        val fileSize = tileData.size

        val c = toMbTileCoords(tile)
        val values = ContentValues()
        values.put("zoom_level", c.z)
        values.put("tile_column", c.tx)
        values.put("tile_row", c.ty)

        values.put("tile_data", tileData)

        var stored = false
        try {
            // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls
            // the write back. The exception is then logged by the outer catch.
            db.beginTransaction()

            var rowId = -1L
            try {
                // CONFLICT_REPLACE overwrites a row that collides on a unique constraint, such as
                // an existing tile at the same coordinates. insertWithOnConflict returns -1 when
                // the row could not be written.
                rowId = db.insertWithOnConflict(
                    "tiles", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            stored = rowId != -1L
        } catch (e: Exception) {
            e.logExceptionWithTag()
        }

        return if (stored) fileSize else 0
    }

    /**
     * Insert the tile image read from the given stream
     */
    @Throws(IOException::class)
    fun insertTileStream(db: SQLiteDatabase, tile: TileRequest, tileBmpInputStream: InputStream): Int =
        insertTile(db, tile, tileBmpInputStream.readBytes())

    /**
     * Returns 0 for both an empty table and a failed query, so the two cases cannot be told apart.
     */
    fun countTiles(db: SQLiteDatabase): Long {
        var result = 0L
        try {
            db.rawQuery("SELECT COUNT(*) FROM tiles", null).use { c ->
                if (c.moveToFirst()) {
                    result = c.getLong(0)
                }
            }
        } catch (e: Exception) {
            e.logExceptionWithTag()

        }

        return result
    }

    /*
     * Helper function to transfer the tileY value for the existing
     * mbTiles database.
     */
    fun flipRow(row: Long, zoom: Int) =
        2.0.pow(zoom.toDouble()).toLong() - row - 1

    /**
     * Holds MBTiles-space coordinates, with ty already flipped. Equality and hashing are by value,
     * so equal coordinates match in sets and maps.
     */
    class MbTileCoords(val tx: Long, val ty: Long, val z: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MbTileCoords) return false

            if (tx != other.tx) return false
            if (ty != other.ty) return false
            if (z != other.z) return false

            return true
        }

        override fun hashCode(): Int {
            var result = tx.hashCode()
            result = 31 * result + ty.hashCode()
            result = 31 * result + z.hashCode()
            return result
        }

        override fun toString(): String {
            return "MBTileCoords(tx=$tx, ty=$ty, z=$z)"
        }
    }

    /**
     * Only the row is flipped. The column and zoom pass through unchanged.
     */
    fun toMbTileCoords(tx: Long, ty: Long, zoom: Int): MbTileCoords =
        MbTileCoords(tx, flipRow(ty, zoom), zoom)

    fun toMbTileCoords(t: TileRequest): MbTileCoords =
        toMbTileCoords(t.tileX, t.tileY, t.zoom)

    /**
     * The row is used exactly as given, so it must already be in MBTiles numbering. Database
     * exceptions are not caught here.
     */
    fun queryTileBytes(
        db: SQLiteDatabase,
        tx: Long,
        ty: Long,
        zoom: Int
    ) : ByteArray? {
        val selection = "tile_column=? AND tile_row=? AND zoom_level=?"
        val selectionArgs = arrayOf(tx.toString(), ty.toString(), zoom.toString())

        // use closes the cursor even on the early return. Without a matching row, the method
        // returns null.
        db.rawQuery("select tile_data from tiles where $selection", selectionArgs).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getBlob(cursor.getColumnIndexOrThrow("tile_data"))
            }
        }

        return null
    }

    // ------------------------------ MED LEVEL : using BitmapFactory ------------------------------

    fun readTileBytes(
        db: SQLiteDatabase,
        tx: Long,
        ty: Long,
        zoom: Int
    ): ByteArray? {
        val ty2 = flipRow(ty, zoom)
        return queryTileBytes(db, tx, ty2, zoom)
    }

    /**
     * This returns null when no tile row exists, and also when BitmapFactory cannot decode the
     * stored bytes.
     */
    fun loadTileBitmap(db: SQLiteDatabase, tx: Long, ty: Long, zoom: Int): Bitmap? {
        val imageBytes: ByteArray? = readTileBytes(db, tx, ty, zoom)
        return imageBytes?.let {
            BitmapFactory.decodeByteArray(imageBytes, 0, it.size)
        }
    }

    fun loadTileBitmapFor(db: SQLiteDatabase, tile: TileRequest): Bitmap? =
        loadTileBitmap(db, tile.tileX, tile.tileY, tile.zoom)

}
