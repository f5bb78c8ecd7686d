/*
 * Hosts the two-page layer setup, with a tile cache page at position 0 and a new-layer page at
 * position 1, and offers layer suggestions from the options menu. This fragment and its pages
 * share one LayerImportViewModel scoped to the activity. Tapping the suggestions item shows the
 * list cached in the view model or, if there is none, fetches JSON from the service url while a
 * progress dialog tagged "pgrFrag" is shown. The parsed list goes to a ListActionDialog with
 * action 1, and its choice comes back through deliverResult to the first page.
 */
package app.caps

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.res.CommonStrings
import app.res.DrawableRes
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.JsonHelper
import app.util.optStringOrDefault
import app.util.optStringOrNull
import app.ui.ConfirmDialog
import app.ui.ListActionDialog
import com.miberen.mapapp.ErrorListener
import com.miberen.mapapp.JsonListener
import com.miberen.mapapp.RouteWebClient
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.ui.ProgressDialogFragment
import org.json.JSONException
import org.json.JSONObject

/**
 * Pager fragment for setting up a custom tile layer, offering layer suggestions via the options menu.
 *
 */
class LayerSuggestionsFragment : BaseInfoFragment<LayerSuggestionsFragment.SuggestionsPagerAdapter>(), ListActionDialog.ResultListener {

    /**
     * Because it is scoped to the activity, the cached suggestions and the layer fields survive
     * recreation of this fragment within the same activity.
     */
    private val viewModel by activityViewModels<LayerImportViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // findItem returns the first item with this id, which is visible only while the pager
        // shows the setup page.
        menu.findItem(MENU_PREFS_FETCH_CAPS_DEMOS)?.let {
            it.isVisible = getViewPager().currentItem == 0
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(Menu.NONE, MENU_PREFS_FETCH_CAPS_DEMOS, Menu.NONE, StringIds.layerSuggestions)
            .setIcon(DrawableRes.layerSuggestions)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, MENU_PREFS_FETCH_CAPS_DEMOS, Menu.NONE, StringIds.layerSuggestions).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_PREFS_FETCH_CAPS_DEMOS -> {
                showOrFetchSuggestions()
                return true
            }
            MENU_PREFS_SHOW_CFG -> {
                val frag = ConfirmDialog()
                frag.arguments = Bundle().apply {
                    // The dialog shows the view model's toString lines as its message.
                    putString("msg", viewModel.toString())
                }
                DialogHelper.showDialog(this, frag)
                return true
            }
            MENU_PREFS_IMPORT_WMS_CAPS -> {
                viewModel.baseUrl = "Test, 123"
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getLayerInfo() = null

    /** The suggestion picked in the picker (action 1) sets up the tile cache page. */
    override fun deliverResult(action: Int, result: Int, data: Intent?) {
        // The cast relies on createFragment placing a TileCacheSetupFragment at position 0.
        if (action == 1) (getPageFragment(0) as TileCacheSetupFragment).selectZoomPreset(result)
    }

    override fun createPagerAdapter(fragment: Fragment): SuggestionsPagerAdapter {
        return SuggestionsPagerAdapter(fragment)
    }

    class SuggestionsPagerAdapter(fragment: Fragment) : PagerAdapterBase(fragment) {
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            val f = if (position == 0) {
                TileCacheSetupFragment()
            } else {
                NewLayerFragment()
            }
            registerFragment(position, f)
            return f
        }
    }

    /**
     * Show an alert containing the list of available demo layer suggestions.
     *
     */
    private fun showSuggestionPicker(sugs: ArrayList<LayerSuggestion>) {
        // The list is stored before the dialog opens, so the next menu tap shows it again without
        // a network request.
        viewModel.suggestions = sugs

        val newFrag = ListActionDialog()
        newFrag.arguments = Bundle().apply {
            putInt("action", 1)

            val list = mutableListOf<String>()
            for (ls in sugs) {
                // Entries without a name are left out of the dialog; those built in
                // fetchSuggestions all get their name through getString.
                val name = ls.name ?: continue
                list.add(name)
            }
            putStringArray("slct.arr", list.toTypedArray())
        }

        DialogHelper.showDialog(this, newFrag)
    }

    private fun showOrFetchSuggestions() {
        val suggestions = viewModel.suggestions
        if (suggestions == null) {
            fetchSuggestions()
        } else {
            showSuggestionPicker(suggestions)
        }
    }

    private fun removeProgressFragment() {
        val childFM = childFragmentManager
        // Looks up the dialog by the same tag used in fetchSuggestions and does nothing if it is
        // already gone.
        childFM.findFragmentByTag("pgrFrag")?.also {
            childFM.beginTransaction().remove(it).commit()
        }
    }

    private fun fetchSuggestions() {
        // A fragment without a context makes this call do nothing.
        val ctx = context ?: return

        if (!FeatureChecker.isOnline(ctx)) {
            Toast.makeText(ctx, CommonStrings.networkUnavailable, Toast.LENGTH_LONG).show()
        } else {
            // show progress
            val pgrDlg = ProgressDialogFragment()
            val bundle = Bundle()
            bundle.putBoolean("prg_ind", true)
            bundle.putString("msg", getString(CommonStrings.progressMessage))
            pgrDlg.arguments = bundle
            DialogHelper.showDialogWithTag(childFragmentManager, pgrDlg, true, "pgrFrag")

            val serviceUrl = RouteWebClient.getServiceUrl(ctx)
            RouteWebClient.fetchAsync(ctx, serviceUrl, JsonListener { response: JSONObject ->
                removeProgressFragment()
                val list = ArrayList<LayerSuggestion>()
                try {
                    // A missing "result" array or a missing required key (name, baseUrl,
                    // cachingAllowed, imgExt or urlScheme) throws JSONException, which drops the
                    // whole list, so no picker is shown and the cached suggestions stay unchanged.
                    val arr = response.getJSONArray("result")
                    val count = arr.length()
                    for (i in 0 until count) {
                        val obj = arr.getJSONObject(i)
                        val ls = LayerSuggestion()
                        ls.name = obj.getString("name")
                        ls.baseUrl = obj.getString("baseUrl")
                        ls.urlSuffix = obj.optStringOrDefault("urlSuffix", "")
                        ls.localCacheName = obj.optStringOrNull("localCacheName")
                        ls.isCachingAllowed = obj.getBoolean("cachingAllowed")

                        // A missing "minz" means 0, and maxZoom is read from "maxz" or
                        // "maxZoomLevel" through JsonHelper.
                        val minZoom = if (obj.has("minz")) {
                            obj.getInt("minz")
                        } else {
                            0
                        }
                        ls.minZoom = minZoom
                        ls.maxZoom = JsonHelper.getIntFromAnyKey(obj, "maxz", "maxZoomLevel")
                        ls.imgExt = obj.getString("imgExt")
                        ls.termsOfUseHref = obj.optStringOrNull("termsOfUseHref")
                        ls.urlScheme = obj.getString("urlScheme")

                        list.add(ls)
                    }
                    showSuggestionPicker(list)
                } catch (e: JSONException) {
                    ErrorLog.logError(e)
                    Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }


            }, object : ErrorListener {
                override fun onError(errorCode: ErrorListener.ErrorCode, s: String?) {
                    removeProgressFragment()
                    Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()
                }

            })
        }
    }

    companion object {
        /**
         * These are the menu item ids matched in onOptionsItemSelected.
         */
        private const val MENU_PREFS_FETCH_CAPS_DEMOS = 1

        private const val MENU_PREFS_IMPORT_WMS_CAPS = 3

        private const val MENU_PREFS_SHOW_CFG = 4
    }
}
