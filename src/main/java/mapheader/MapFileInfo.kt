package mapheader

import geo.BoundingBox

/**
 * Header values of a Mapsforge vector map (.map) file.
 *
 * @property boundingBox the area the map covers.
 * @property mapName a name for the map: the comment of the file header or else the file name.
 */
class MapFileInfo(val boundingBox: BoundingBox, val mapName: String?)
