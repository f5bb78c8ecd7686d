package app.routing

import geo.Route

class RouteResult {
    var route: Route? = null
        private set
    var errorMessage: String? = null
        private set

    constructor(route: Route) {
        this.route = route
    }

    constructor(errMsg: String) {
        this.errorMessage = errMsg
    }
}
