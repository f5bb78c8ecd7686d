package app.routing

import geo.RouteResult

class RouteResult2 {
    val routes = ArrayList<RouteResult>()

    /** The alternatives (same as [routes]). */
    val steps: List<RouteResult>
        get() = routes

    val success: Boolean

    val isSuccess: Boolean
        get() = success

    var errorMsg: String? = null
        private set

    constructor() {
        success = true
        errorMsg = null
    }

    constructor(errorMsg: String) {
        this.success = false
        this.errorMsg = errorMsg
    }

}
