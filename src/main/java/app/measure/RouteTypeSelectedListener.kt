/*
 * Listens to a spinner: on each selection it stores the matching route profile in the callback,
 * asks the callback to recalculate the route, and saves the key at that position as the last used
 * type. routeTypes and routeTypeKeys must follow the adapter's order.
 */
package app.measure

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import app.routing.RouteProfileEntry

class RouteTypeSelectedListener(
    private val callback: RouteEditActionCallback,
    private val routeTypes: MutableList<RouteProfileEntry>,
    private val preferences: SharedPreferences,
    private val routeTypeKeys: MutableList<String>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        callback.selectedRouteType = routeTypes[position]
        callback.triggerCalcRoute()
        val e = preferences.edit()
        e.putString("lastUSedRouteType", routeTypeKeys[position])
        e.apply()
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
