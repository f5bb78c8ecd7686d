package geo

/*
 * Other names under which callers use [GeoPoint2].
 */

/** A geographic point: [GeoPoint2]. */
typealias IGeoPoint2 = GeoPoint2

/** A WGS84 latitude/longitude point: [GeoPoint2]. */
typealias WGS84Point = GeoPoint2

/** A horizontal (latitude/longitude) position: [GeoPoint2]. */
typealias HorizontalPosition = GeoPoint2

/** Points of a track prepared for fast drawing: [TrackFastDraw]. */
typealias FastDrawData = TrackFastDraw

/** The data (segments and points) of a track: [Track]. */
typealias TrackData = Track

/** An altitude with its reference system: [Position]. */
typealias AltitudeInfo = Position
