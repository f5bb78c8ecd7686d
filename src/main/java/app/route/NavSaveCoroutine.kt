/*
 * Suspending callable that turns the currently selected route step into a navigation route, after
 * applying the user's title and, if allowed, saving it.
 */
package app.route

import androidx.preference.PreferenceManager
import app.bulkdownload.RouteRepository
import app.navigation.NavRoute
import app.routeimport.RouteImporter
import kotlinx.coroutines.CoroutineScope

internal class NavSaveCoroutine(
    private val fragment: RouteSetupFragment
) : suspend (CoroutineScope) -> NavRoute? {

    override suspend fun invoke(scope: CoroutineScope): NavRoute? {
        val ctx = fragment.requireContext()
        val repo = RouteRepository.getInstance(ctx)

        // With no selected step it returns null and changes nothing.
        return fragment.viewModel.selectedStep.value?.let { route ->
            route.routeInfo.setName(fragment.routeTitle)// set the route title entered by the user
            // The setting defaults to true, so the route is stored unless the user turned it off.
            if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("cb_nav_save_on_start", true)) {
                repo.insertRoute(route)
            }
            RouteImporter.createNavigationRoute(route, false)
        }
    }
}
