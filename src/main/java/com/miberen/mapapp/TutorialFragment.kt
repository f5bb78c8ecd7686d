/*
 * Shows a step-by-step tutorial over the map screen by pointing hints at the current screen
 * rectangles of toolbar views. In onCreate it locks the orientation and stores the tutorial
 * version in the default preferences. onCreateView inflates the layout and builds the hint list
 * from the host's toolbar and zoom controls. It starts TutorialView only when that list is not
 * empty. When the view reports that it has finished, the fragment removes itself, and onDestroy
 * releases the orientation lock.
 */
package com.miberen.mapapp

import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.R
import androidx.appcompat.widget.ActionMenuView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.util.ScreenUtils
import com.miberen.mapapp.ui.TutorialView

class TutorialFragment : Fragment(), TutorialView.FinishListener {

    private lateinit var tutView: TutorialView
    private lateinit var tvEnd: TextView

    /**
     * The order of this list is the order in which the hints are shown. buildTutorialSteps only
     * appends to it.
     */
    private val tutorialSteps = ArrayList<TutorialView.Hint>()

    /**
     * This is a scratch buffer shared by every screenRectOf call, and each call overwrites it.
     */
    private val screenLocation = IntArray(2)

    /**
     * The rectangle uses absolute screen coordinates plus the view's current size, so it only
     * matches where the view is while that layout holds.
     */
    private fun screenRectOf(v: View): RectF {
        v.getLocationOnScreen(screenLocation)
        return RectF(
            screenLocation[0].toFloat(),
            screenLocation[1].toFloat(),
            (screenLocation[0] + v.width).toFloat(),
            (screenLocation[1] + v.height).toFloat()
        )
    }

    private fun buildTutorialSteps() {
        // This throws if the fragment is not attached. A finishing activity leaves the list empty,
        // so no tutorial starts.
        val aht = activity!!
        if (aht.isFinishing) return

        // Only a TileMapActivity host produces steps. With any other host the list stays empty.
        if (aht is TileMapActivity) {
            tutorialSteps.add(
                TutorialView.Hint(
                    getString(StringIds.tutorialIntroText)
                )
            )

            // Hints are collected by kind first and appended afterwards, so the final order is
            // menu button, then normal items, then overflow, whatever their order in the toolbar.
            var wasMenuButton: TutorialView.Hint? = null
            val wasNormalItems = mutableListOf<TutorialView.Hint>()
            var wasOverflowButton: TutorialView.Hint? = null

            // Texts are picked by the child's index in the ActionMenuView. The overflow child also
            // takes up an index, and children past the fifth get no hint.
            val textResIds = arrayOf(
                StringIds.tutorialMenuItem0Text,
                StringIds.tutorialMenuItem1Text,
                StringIds.tutorialMenuItem2Text,
                StringIds.tutorialMenuItem3Text,
                StringIds.tutorialMenuItem4Text
            )

            val toolbar = aht.toolbar

            val childCount = toolbar.childCount
            for (i in 0 until childCount) {

                val childAt = toolbar.getChildAt(i)
                when (childAt) {
                    is ImageButton -> {
                        // Any ImageButton child is treated as the menu button. If there are
                        // several, the last one wins.
                        wasMenuButton = TutorialView.Hint(
                            getString(StringIds.tutorialMenuButtonText),
                            screenRectOf(childAt),
                            3
                        )
                    }

                    is ActionMenuView -> {
                        val childCount1 = childAt.childCount
                        for (i1 in 0 until childCount1) {
                            val v = childAt.getChildAt(i1)
                            val vClassName = v.javaClass.name
                            // The overflow button is recognized only by "Overflow" appearing in
                            // its class name.
                            if (vClassName.contains("Overflow")) {
                                wasOverflowButton = TutorialView.Hint(
                                    getString(StringIds.tutorialOverflowText),
                                    screenRectOf(v),
                                    3
                                )
                            } else {
                                val textResId = textResIds.getOrNull(i1)
                                if (textResId != null) {
                                    wasNormalItems.add(
                                        TutorialView.Hint(
                                            getString(textResId),
                                            screenRectOf(v),
                                            3
                                        )
                                    )

                                }
                            }
                        }
                    }
                }
            }

            wasMenuButton?.let {
                tutorialSteps.add(it)
            }

            if (wasNormalItems.isNotEmpty()) {
                tutorialSteps.addAll(wasNormalItems)
            }

            wasOverflowButton?.let {
                tutorialSteps.add(it)
            }

            // The map hint points at the zoom controls rather than at the map itself.
            tutorialSteps.add(
                TutorialView.Hint(
                    getString(StringIds.tutorialMapText),
                    screenRectOf(aht.zoomControls),
                    1
                )
            )

            val isProVersion = AppUtils.isProVersion(aht.application)
            // A pro install ends with the pro text. Otherwise the final hint reuses the same end
            // text that is also set on tvEnd.
            val textStrId =
                if (isProVersion) StringIds.tutorialProText else StringIds.tutorialEndText

            tutorialSteps.add(
                TutorialView.Hint(
                    getString(textStrId)
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // lock the screen orientation while the tutorial is shown
        ScreenUtils.setOrientationLock(activity, true)

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        prefs.edit {
            // The version is recorded as soon as the fragment is created, before any step has been
            // shown.
            putInt("pres.tut.version", tutorialVersion)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val ret = inflater.inflate(LayoutIds.fragmentTutorial, container, false)

        tutView = ret.findViewById(ViewIds.tutorialView)

        tvEnd = ret.findViewById(ViewIds.endText)
        tvEnd.setText(StringIds.tutorialEndText)

        buildTutorialSteps()
        // With no steps, the view never starts, so onFinished is never called and the fragment
        // stays until something else removes it.
        if (tutorialSteps.isNotEmpty()) tutView.start(
            tutorialSteps,
            TutorialView.DefaultStyle(requireContext()),
            this
        )

        return ret
    }

    override fun onDestroy() {
        super.onDestroy()

        ScreenUtils.setOrientationLock(activity, false)
    }

    override fun onFinished() {
        // Removing the fragment without a back-stack entry destroys it, which runs onDestroy and
        // unlocks the orientation.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
            .remove(this).commit()
    }

    companion object {

        // the current version of the tutorial screens
        val tutorialVersion
            get() = 2
    }
}
