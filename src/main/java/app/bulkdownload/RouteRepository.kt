package app.bulkdownload

/**
 * The route store is called RouteRepository by many callers; it is [RouteDatabase].
 */
typealias RouteRepository = RouteDatabase
