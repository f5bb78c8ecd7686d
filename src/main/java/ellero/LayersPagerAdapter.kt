/*
 * Supplies the layer toggle fragment with a two-page tab adapter, where position 0 is the layers
 * page and position 1 is the overlays page.
 */
package ellero

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Layer toggle fragment paging between the [LayersPageFragment] and the [OverlaysPageFragment].
 */
class LayersPagerAdapter : ElleRoFragment() {

    override fun createAdapter(ctx: Context, fm: FragmentManager): ElleRoFragment.LayerTabsAdapter {
        return LayerPages(ctx, fm)
    }

    class LayerPages(ctx: Context, fm: FragmentManager) : ElleRoFragment.LayerTabsAdapter(ctx, fm) {
        /**
         * Lazy, so each page fragment is created on first request and the same instance is
         * returned afterwards.
         */
        private val layersPage: Fragment by lazy { createLayersPage() }
        private val overlaysPage: Fragment by lazy { createOverlaysPage() }

        /**
         * Item ids equal positions, so each page keeps a stable id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        private fun createLayersPage(): LayersPageFragment {
            return LayersPageFragment()
        }

        private fun createOverlaysPage(): OverlaysPageFragment {
            return OverlaysPageFragment()
        }

        override fun getItem(i: Int): Fragment {
            return when (i) {
                0 -> layersPage
                1 -> overlaysPage
                else -> super.getItem(i)
            }
        }
    }
}
