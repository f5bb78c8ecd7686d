/*
 * Hosts a two-page ViewPager for choosing maps, plus a hint label, inside the compare-maps drawer.
 * The activity drives it through selectTab and showHint, and both need onViewCreated to have run
 * because viewPager and tvHint are set only there. The page-change listener is attached only
 * between onResume and onPause and fades the hint out when the user changes page. Each page is a
 * LayerCompareFragment whose "mode" argument equals its page index.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.miberen.mapapp.ui.EdgeToEdge2
import app.util.ViewAnimations

class CompareMapsSelectMapsTabsFragment : Fragment(), ViewPager.OnPageChangeListener {

    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: MapPagerAdapter

    private lateinit var tvHint: TextView

    /**
     * A null or blank hint hides the label instead of showing empty text.
     */
    fun showHint(hint: String?) {
        if (hint != null && !hint.isBlank()) {
            tvHint.text = hint
            tvHint.visibility = View.VISIBLE
        } else {
            tvHint.visibility = View.GONE
        }
    }

    fun selectTab(tab: Int) {
        viewPager.currentItem = tab
        // Switching tabs in code hides any hint at once, without the fade used for user page
        // changes.
        tvHint.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.tabbed_fragment, container, false)
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(root)
        }
        return root
    }

    override fun onPageScrollStateChanged(state: Int) {
        //NOP
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        //NOP
    }

    override fun onPageSelected(position: Int) {
        ViewAnimations.fadeOut(requireContext(), tvHint)
    }

    override fun onPause() {
        super.onPause()
        // Removed here and re-added in onResume, so the listener is never registered twice and the
        // hint is not animated while paused.
        viewPager.removeOnPageChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        viewPager.addOnPageChangeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pagerAdapter = MapPagerAdapter(childFragmentManager)
        viewPager = view.findViewById(R.id.viewpager)
        viewPager.adapter = pagerAdapter

        tvHint = view.findViewById(R.id.tv_hint)
    }


    /**
     * FragmentStatePagerAdapter in resume-only-current mode, so only the visible page's fragment
     * reaches the resumed state.
     */
    inner class MapPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(
        fm,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

        override fun getCount(): Int = 2

        override fun getPageTitle(position: Int): CharSequence {
            // Titles count from 1, so position 0 is shown as "Map #1".
            val idx = position + 1
            return "Map #$idx"
        }

        override fun getItem(i: Int): Fragment {
            val f = LayerCompareFragment()
            val a = activity
            (a as? CompareMapsActivity)?.also {
                var mapLayer = it.mapView.tiledMapLayer
                val overlay = it.mapView.tiledOverlay
                mapLayer?.also {
                    val examined = it.lastModified
                }
                overlay?.also {
                    val examined = it.lastModified
                }

                val args = Bundle()
                when (i) {
                    0 -> args.putInt("mode", 0)
                    1 -> args.putInt("mode", 1)
                }
                f.arguments = args
            }

            return f
        }
    }

}
