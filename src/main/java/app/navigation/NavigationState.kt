/*
 * Lists the phases a route navigation can be in and maps each phase to a localized label taken
 * from the RouteStrings resources.
 */
package app.navigation

import android.content.Context
import app.routing.RouteStrings

/**
 * Navigation State for a route
 */
enum class NavigationState {
    NotStarted,
    SearchingStart,
    OnRoute,
    OffRoute,
    SearchingBackToRoute,
    RouteEndReached;

    /**
     * The when covers every constant without an else, so adding a new state will not compile until
     * it is given a string here.
     */
    fun getDisplayText(ctx: Context) = when(this) {
        NotStarted -> ctx.getString(RouteStrings.state_not_started)
        SearchingStart -> ctx.getString(RouteStrings.state_searching_start)
        OnRoute -> ctx.getString(RouteStrings.state_on_route)
        OffRoute -> ctx.getString(RouteStrings.state_off_route)
        SearchingBackToRoute ->ctx.getString(RouteStrings.state_searching_back_to_route)
        RouteEndReached -> ctx.getString(RouteStrings.state_route_end_reached)
    }
}
