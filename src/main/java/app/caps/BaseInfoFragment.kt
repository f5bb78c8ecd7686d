package app.caps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.bulkdownload.LayerDatabase

/**
 * Host of a wizard: a [ViewPager2] of [BaseCapsFragment] pages (made by the adapter of [createAdapter]) and a
 * button that submits the current page; a successful page moves on to the next one, a finished one (or the
 * last page) closes the activity.
 */
abstract class BaseInfoFragment<A : PagerAdapterBase> : Fragment() {

    private lateinit var viewPager: ViewPager2
    private lateinit var pagerAdapter: A
    private lateinit var btnSubmit: Button

    open fun createAdapter(fragment: Fragment): A = createPagerAdapter(fragment)

    open fun createPagerAdapter(fragment: Fragment): A =
        throw IllegalStateException("${javaClass.name} creates no pager adapter")

    /** The layer that the wizard sets up, if known. */
    open fun getScreenConfig(): LayerDatabase.LayerRecord? = layerRecord()

    open fun layerRecord(): LayerDatabase.LayerRecord? = getLayerInfo()

    open fun getLayerInfo(): LayerDatabase.LayerRecord? = null

    /** Whether the wizard may be left now; it may by default (a page's answer may never come). */
    open fun canFinish(): Boolean = true

    fun getViewPager(): ViewPager2 = viewPager

    fun getPagerAdapter(): A = pagerAdapter

    /** The page fragment at [position], if it has been made. */
    fun getPageFragment(position: Int): Fragment? {
        return pagerAdapter.getPage(position)
            ?: childFragmentManager.findFragmentByTag("f" + pagerAdapter.getItemId(position))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        pagerAdapter = createAdapter(this)
        viewPager = ViewPager2(ctx).apply {
            id = View.generateViewId()
            isUserInputEnabled = false
            adapter = pagerAdapter
        }
        root.addView(viewPager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        btnSubmit = Button(ctx).apply { setOnClickListener { submitCurrentPage() } }
        root.addView(btnSubmit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updatePageViews()
            }
        })
        return root
    }

    override fun onResume() {
        super.onResume()
        updatePageViews()
    }

    private fun currentPage(): BaseCapsFragment? = getPageFragment(viewPager.currentItem) as? BaseCapsFragment

    /** Button label and activity title from the current page. */
    private fun updatePageViews() {
        val page = currentPage()
        btnSubmit.setText(page?.getButtonLabelRes() ?: app.res.CommonStrings.next)
        val title = page?.getTitleResId() ?: 0
        if (title != 0) {
            activity?.setTitle(title)
        }
        activity?.invalidateOptionsMenu()
    }

    /** Submits the current page, as the button does. */
    fun proceed() = submitCurrentPage()

    /** A page's map preview has loaded: its button label may have changed. */
    fun onZoomPreviewLoaded(page: BaseCapsFragment) = onPageShown(page)

    /** [page] is shown (resumed): button label and title follow it. */
    fun onPageShown(page: BaseCapsFragment) {
        if (view != null && page === currentPage()) updatePageViews()
    }

    private fun submitCurrentPage() {
        val page = currentPage() ?: return
        if (!page.canSubmit()) return
        val position = viewPager.currentItem
        page.validateAndProceed { result ->
            // a late answer for a page that is no longer shown (e.g. a second tap) is dropped
            if (!isAdded || view == null || viewPager.currentItem != position) return@validateAndProceed
            when {
                result.isFinished -> activity?.finish()
                !result.success -> updatePageViews()
                position + 1 < pagerAdapter.itemCount -> viewPager.currentItem = position + 1
                else -> activity?.finish()
            }
        }
    }
}
