package app.util

/**
 * Marks the formatters that turn device locations into text (see [LocationFormatter.formatLocation]).
 */
interface LocationProvider
