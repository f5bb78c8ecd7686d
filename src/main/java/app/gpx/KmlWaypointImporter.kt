package app.gpx

/**
 * Reads the Points of a KML document as waypoints.
 */
class KmlWaypointImporter : KmlImporter(true)
