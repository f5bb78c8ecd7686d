package app.projection

import geo.CoordPair
import geo.SridBoundingBox

/**
 * Helper to calculate tile bounds.
 *
 */
internal class TileBoundsCalculator {

  private val projectedTileBounds = CoordPair(0.0, 0.0)
  private val tileBoundsInProj = CoordPair(0.0, 0.0)


  /**
   * Fill [projBBoxReuse] with the projected bounds of a tile of [proj].
   *
   * @param x X tile coordinate
   * @param y Y tile coordinate
   * @param zoom Zoom level
   * @param proj Projection
   * @param projBBoxReuse reuse instance
   * @param tileSize Tile size in x and y direction
   * @return [projBBoxReuse]
   */
  fun projectedBounds(x: Long, y: Long, zoom: Int, proj: Projection, projBBoxReuse: SridBoundingBox, tileSize: Int): SridBoundingBox {
    proj.tileIndexToProjPoint(x, y, zoom, tileSize, projectedTileBounds)
    proj.tileIndexToProjPoint(x + 1, y + 1, zoom, tileSize, tileBoundsInProj)
    projBBoxReuse.west = projectedTileBounds.x
    projBBoxReuse.north = projectedTileBounds.y
    projBBoxReuse.east = tileBoundsInProj.x
    projBBoxReuse.south = tileBoundsInProj.y
    return projBBoxReuse
  }

  /**
   * Fill [projBBoxReuse] with the latitude, longitude bounds of the tile [tileX], [tileY] of [proj].
   *
   * @param tileX X tile coordinate
   * @param tileY Y tile coordinate
   * @param zoom Zoom level
   * @param proj Projection
   * @param projBBoxReuse instance where the new coordinates should be written to
   * @param tileSize Tile size in x and y direction
   * @return [projBBoxReuse]
   */
  fun tileBounds(tileX: Long, tileY: Long, zoom: Int, proj: Projection, projBBoxReuse: SridBoundingBox, tileSize: Int): SridBoundingBox {
    proj.tileIndexToProj(tileX, tileY, zoom, tileSize, projectedTileBounds)
    proj.tileIndexToProj(tileX + 1, tileY + 1, zoom, tileSize, tileBoundsInProj)
    projBBoxReuse.west = projectedTileBounds.x
    projBBoxReuse.north = projectedTileBounds.y
    projBBoxReuse.east = tileBoundsInProj.x
    projBBoxReuse.south = tileBoundsInProj.y
    return projBBoxReuse
  }

}
