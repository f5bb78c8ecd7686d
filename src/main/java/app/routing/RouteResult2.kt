/*
 * Collects route results; the no-argument constructor marks success, the string constructor marks
 * failure with its message.
 */
package app.routing

import geo.RouteResult

class RouteResult2 {
    val routes = ArrayList<RouteResult>()

    val success: Boolean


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
