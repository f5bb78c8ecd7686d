/*
 * Holds state shared by map-bound fragments: the map view ID from the arguments, a payload, a
 * position holder and the host activity. Subclasses fill their content through initContent.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.util.DeviceUtils

/**
 * Base class for fragments bound to a map view
 */
abstract class BaseMapFragment<T : Any?> : Fragment() {

    /** The parent activity */
    protected var hostActivity: FragmentActivity? = null

    /** The ID of the map view, read from the "mapview_id" argument */
    protected var mapViewId = 0

    protected var payload: T? = null

    val viewState = ExpandableGroupFragment.PositionHolder()

    private fun dismissElleRo(activity: FragmentActivity) {
        if (DeviceUtils.isActivityAlive(activity)) {
            val fm = activity.supportFragmentManager
            // Removes the fragment only while the activity is alive and the fragment is added and
            // visible. commitAllowingStateLoss keeps the removal from throwing once the activity
            // state has been saved.
            fm.findFragmentByTag("elleRo").let { f ->
                if (f != null && f.isAdded && f.isVisible) {
                    fm.beginTransaction().remove(f).commitAllowingStateLoss()
                }
            }
        }
    }

    abstract fun initContent()

    fun dismissElleRoDelayed() {
        // Does nothing while hostActivity is null. The removal is posted 300 ms ahead on the
        // content view, so the alive check runs when the delay ends.
        hostActivity?.let { a ->
            val contentView = a.findViewById<ViewGroup>(android.R.id.content)
            contentView.postDelayed({
                dismissElleRo(a)
            }, 300L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            mapViewId = args.getInt("mapview_id", 0)
        }
    }
}
