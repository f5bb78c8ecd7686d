package com.miberen.mapapp

import org.json.JSONObject

/** Receives the JSON answer of a request of [RouteWebClient]. */
fun interface OnResultListener {
    fun onSearchResult(result: JSONObject)
}
