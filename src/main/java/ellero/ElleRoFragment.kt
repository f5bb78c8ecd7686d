package ellero

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.miberen.mapapp.R

/**
 * The layer toggle of the map screen: two tabs, the map layers ([LayersPageFragment]) and the
 * overlays ([OverlaysPageFragment]), in a pager.
 */
open class ElleRoFragment : Fragment(), LayerPageHost {

    /**
     * The pages of the tabs; position 0 is the layers page, 1 the overlays page.
     */
    open class LayerTabsAdapter(private val ctx: Context, fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = 2

        override fun getItem(i: Int): Fragment {
            return if (i == 0) LayersPageFragment() else OverlaysPageFragment()
        }

        override fun getPageTitle(position: Int): CharSequence {
            return ctx.getString(if (position == 0) R.string.layers else R.string.overlays)
        }
    }

    /**
     * The layer toggle shown as a dialog.
     */
    class ElleRoDialog : DialogFragment(), LayerPageHost {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val ctx = requireContext()
            return createTabsView(ctx, LayersPagerAdapter.LayerPages(ctx, childFragmentManager))
        }

        override fun onMapLayerChanged() {
            if (isAdded) reloadOverlayPages(childFragmentManager)
        }

        override fun onOverlayToggled() {
            // The overlays page shows the new state itself.
        }
    }

    override fun onMapLayerChanged() {
        if (isAdded) reloadOverlayPages(childFragmentManager)
    }

    override fun onOverlayToggled() {
        // The overlays page shows the new state itself.
    }

    /**
     * Creates the adapter of the pages.
     */
    protected open fun createAdapter(ctx: Context, fm: FragmentManager): LayerTabsAdapter {
        return LayersPagerAdapter.LayerPages(ctx, fm)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        return createTabsView(ctx, createAdapter(ctx, childFragmentManager))
    }

    companion object {
        /**
         * The overlays that fit depend on the map layer: rebuilds the lists of the overlay pages
         * that are there.
         */
        internal fun reloadOverlayPages(fm: FragmentManager) {
            val pages = fm.fragments.filterIsInstance<OverlaysToggleFragment>()
            if (pages.isEmpty() || fm.isStateSaved) return
            val transaction = fm.beginTransaction()
            pages.forEach { transaction.detach(it) }
            pages.forEach { transaction.attach(it) }
            transaction.commit()
        }

        /**
         * A vertical layout of the tabs above the pager that shows the pages of the adapter.
         */
        internal fun createTabsView(ctx: Context, adapter: LayerTabsAdapter): View {
            val root = LinearLayout(ctx)
            root.orientation = LinearLayout.VERTICAL
            val tabs = TabLayout(ctx)
            val pager = ViewPager(ctx)
            pager.id = android.R.id.tabcontent
            pager.adapter = adapter
            tabs.setupWithViewPager(pager)
            root.addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            root.addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            return root
        }
    }
}
