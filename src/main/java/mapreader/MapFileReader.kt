package mapreader

import geo.BoundingBox
import mapheader.MapFileInfo
import org.mapsforge.map.reader.MapFile
import java.io.File

/**
 * Reads the header of a Mapsforge vector map (.map) file.
 */
class MapFileReader(private val file: File) {

    /**
     * Reads the header; throws when the file is no valid map file.
     *
     * @return the header values.
     */
    fun read(): MapFileInfo {
        val mapFile = MapFile(file)
        try {
            val header = mapFile.mapFileInfo
            val bb = header.boundingBox
            val name = header.comment?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension
            return MapFileInfo(BoundingBox(bb.maxLatitude, bb.maxLongitude, bb.minLatitude, bb.minLongitude), name)
        } finally {
            mapFile.close()
        }
    }
}
