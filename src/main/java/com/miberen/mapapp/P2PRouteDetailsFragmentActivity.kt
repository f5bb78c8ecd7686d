/*
 * Hosts a RouteDetailFragment in a single container and handles the delete confirmation for the
 * route it shows. The long array in the routeIds extra is reduced with first() to one
 * selectedRouteId. A positive click with action code 9 deletes that route on the IO dispatcher,
 * flags the route list as changed and closes the activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import app.bulkdownload.RouteDatabase
import app.ui.ConfirmDialog
import com.miberen.mapapp.ui.EdgeToEdge2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.IdRes
import res.LayoutIds

class P2PRouteDetailsFragmentActivity : BaseLayoutActivity(), ConfirmDialog.ConfigDialogListener {

    /**
     * Stays -1 when no non-empty routeIds array was passed, and then a delete confirmation does
     * nothing.
     */
    private var selectedRouteId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, while insets are applied only after
        // setContentView, once the container view exists.
        val edgeToEdge = EdgeToEdge2.isEdgeToEdgeSupported()
        if (edgeToEdge) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityFragmentContainer)

        if (edgeToEdge) {
            EdgeToEdge2.applyInsets(findViewById<LinearLayout>(IdRes.fragmentContainer))
        }

        intent?.extras?.let { args ->
            if (args.containsKey("routeIds")) {
                val values = args.getLongArray("routeIds")
                if (values != null && values.isNotEmpty()) {
                    selectedRouteId = values.first()
                }
            }
        }

        // Only on first creation; after a recreation the fragment manager restores the fragment,
        // so adding it again would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                val details = RouteDetailFragment().apply {
                    arguments = intent?.extras
                }
                add(IdRes.fragmentContainer, details)
                commit()
            }
        }
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        if (actionCode == 9) { // delete
            if (selectedRouteId == -1L) return
            val db = RouteDatabase.getInstance(this)
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    db.deleteRoutes(longArrayOf(selectedRouteId))
                }
                // Set on the main thread only after the deletion has finished, just before the
                // activity closes.
                RouteListFragment.setReloadPendingFlag(true)
                finish()
            }
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        // n/a
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        // n/a
    }

    override fun onDialogCancelled(actionCode: Int) {
        // n/a
    }
}
