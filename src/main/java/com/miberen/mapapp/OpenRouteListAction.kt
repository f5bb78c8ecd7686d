package com.miberen.mapapp

import android.content.Intent
import com.miberen.mapapp.P2PRouteListFragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delegate the execution of a coroutine within a Fragment from the Fragment itself
 * to an extra class.
 *
 * @property fragment: The Fragment to delegate the coroutine run from.
 */
class OpenRouteListAction(private val fragment: WaypointListFragment) {

    suspend fun run() {
        val result = withContext(Dispatchers.Default) {
            val saveRouteAction = SaveRouteAction(fragment)
            saveRouteAction.run()
        }

        if (result) {
            fragment.startActivity(Intent(fragment.activity, P2PRouteListFragmentActivity::class.java))
        }
    }
}
