package geo

/** The bounds of a map view or of a map's data: a [BoundingBox]. */
typealias MapBounds = BoundingBox
