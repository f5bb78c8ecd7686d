package app.gpx

/**
 * Passed along by the importers to whoever started an import.
 */
interface ImportCallback
