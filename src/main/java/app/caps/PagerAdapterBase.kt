package app.caps

import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Pager adapter of a wizard: keeps the page fragments it created by position.
 */
abstract class PagerAdapterBase(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private val pages = SparseArray<Fragment>()

    fun registerFragment(position: Int, fragment: Fragment) {
        pages.put(position, fragment)
    }

    fun putPage(position: Int, fragment: Fragment) = registerFragment(position, fragment)

    fun getPage(position: Int): Fragment? = pages.get(position)
}
