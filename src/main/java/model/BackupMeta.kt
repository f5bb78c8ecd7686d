package model

/**
 * What a backup file (.atlbackup zip) holds: the values of its meta.inf descriptor and which entries it contains.
 */
class BackupMeta {
    var appName: String? = null
    var pckg: String? = null
    var versionString: String? = null
    var versionCode: Int = 0
    var timestamp: Long = 0L
    var dbWaypointsVersion: Int = -1
    var dbTracksVersion: Int = -1
    var dbRoutesVersion: Int = -1
    var countWaypoints: Int = 0
    var countTracks: Int = 0
    var countRoutes: Int = 0
    var hasWaypointsDb: Boolean = false
    var hasTracksDb: Boolean = false
    var hasRoutesDb: Boolean = false
    var hasPhotos: Boolean = false
    var photoCount: Int = 0

    /** True when the descriptor named the app, its package and its version. */
    val isValid: Boolean
        get() = appName != null && pckg != null && versionString != null
}
