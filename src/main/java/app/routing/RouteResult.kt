/*
 * Holds either a parsed route or an error message, each set once through one of the two
 * constructors.
 */
package app.routing

class RouteResult {
    var route: geo.RouteResult? = null
        private set
    var errorMessage: String? = null
        private set

    constructor(route: geo.RouteResult) {
        this.route = route
    }

    constructor(errMsg: String) {
        this.errorMessage = errMsg
    }
}
