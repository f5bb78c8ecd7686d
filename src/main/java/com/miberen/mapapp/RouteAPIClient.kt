package com.miberen.mapapp

/**
 * Values of the app's web service API.
 */
object RouteAPIClient {

    /** The `type` parameter asking the service for a JSON result. */
    const val RESULT_TYPE_JSON = "json"
}
