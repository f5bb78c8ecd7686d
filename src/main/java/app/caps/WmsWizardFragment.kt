/*
 * Hosts a four-page WMS wizard: capabilities input, service info, layer picker and confirmation.
 * The options menu adds three actions, and onPrepareOptionsMenu shows each one only on its own
 * page. The suggestion dialog goes with page 0, import from picked layers with the picker page,
 * and import from config with the confirmation page. The pager adapter registers every page it
 * creates, so the menu handler can later fetch the picker fragment from it. The activity-scoped
 * CapsViewModel supplies the layer record and the WMS config.
 */
package app.caps

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.bulkdownload.LayerDatabase
import app.ui.ImportedLayerFragment
import app.ui.WMSServerSuggestionsDialogFragment
import app.util.DialogHelper
import com.miberen.mapapp.ResourceIdBlockE
import org.json.JSONObject

class WmsWizardFragment : BaseInfoFragment<WmsWizardFragment.WizardPagerAdapter>() {

    private val wizardViewModel: CapsViewModel by activityViewModels()

    override fun getScreenConfig(): LayerDatabase.LayerRecord {
        return wizardViewModel.getLayerRecord()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the menu callbacks below are not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // These ids are matched again in onOptionsItemSelected and onPrepareOptionsMenu.
        menu.add(Menu.NONE, MENU_ITEM_SUGGEST_SERVICE, Menu.NONE, ResourceIdBlockE.wizard_menu_caps_url)
        menu.add(Menu.NONE, MENU_ITEM_ADD_FROM_PICKED_LAYERS, Menu.NONE, ResourceIdBlockE.wizard_menu_import_picked)
        menu.add(Menu.NONE, MENU_ITEM_ADD_FROM_LAYER_CONFIG, Menu.NONE, ResourceIdBlockE.wizard_menu_import_config)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        when (item.itemId) {
            MENU_ITEM_SUGGEST_SERVICE -> {
                val suggestions = WMSServerSuggestionsDialogFragment()

                DialogHelper.show(this, suggestions)

                result = true
            }
            MENU_ITEM_ADD_FROM_LAYER_CONFIG -> {
                val config = wizardViewModel.getWmsConfig()
                // With no config, nothing is shown, but the item still counts as handled.
                if (config != null) {
                    val importFragment = ImportedLayerFragment()
                    // The config's JSON string is parsed again into a JSONObject for the import
                    // arguments.
                    importFragment.arguments = ImportedLayerFragment.createArgs(JSONObject(config.toJson()))
                    DialogHelper.show(this, importFragment)
                }

                result = true
            }
            MENU_ITEM_ADD_FROM_PICKED_LAYERS -> {
                val pgrAdapter = getPagerAdapter()
                // This relies on page 2 having been created and registered through putPage. The
                // item is visible only while that page is current.
                val selectionPage = pgrAdapter.getPage(SELECT_PAGE_IDX) as WmsLayerPickerFragment
                val importFragment = ImportedLayerFragment()
                importFragment.arguments = ImportedLayerFragment.createArgs(selectionPage.buildMapInfoJson())
                DialogHelper.show(this, importFragment)

                result = true
            }
            else -> {
                result = super.onOptionsItemSelected(item)
            }
        }
        return result
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // For example, with currentItem 2 only the picked-layers item is visible.
        menu.findItem(MENU_ITEM_SUGGEST_SERVICE)?.isVisible = getViewPager().currentItem == 0
        menu.findItem(MENU_ITEM_ADD_FROM_PICKED_LAYERS)?.isVisible = getViewPager().currentItem == SELECT_PAGE_IDX
        menu.findItem(MENU_ITEM_ADD_FROM_LAYER_CONFIG)?.isVisible = getViewPager().currentItem == CONFIRMATION_PAGE_IDX
    }

    override fun createAdapter(fragment: Fragment) = WizardPagerAdapter(fragment)

    class WizardPagerAdapter(fragment: Fragment) : PagerAdapterBase(fragment) {

        // Positions 2 and 3 must stay in line with SELECT_PAGE_IDX and CONFIRMATION_PAGE_IDX.
        override fun getItemCount(): Int = 4

        override fun createFragment(position: Int): Fragment {
            // Any position of 3 or above yields ConfirmPage.
            val result: BaseCapsFragment = when (position) {
                0 -> CapsInputFragment()
                1 -> ServiceInfoPage()
                2 -> WmsLayerPickerFragment()
                else -> ConfirmPage()
            }

            // Registers the page so that getPage can return it later.
            putPage(position, result)

            return result
        }
    }

    /**
     * Acts only while the input page is current. For example, on page 2 the URL is ignored.
     */
    fun setWmsUrl(wmsUrl: String) {
        val page = getViewPager().currentItem
        if (page == 0) {
            (getPageFragment(page) as CapsInputFragment).getCapsInput().setText(wmsUrl)
        }
    }

    companion object {
        private const val MENU_ITEM_SUGGEST_SERVICE = 1
        private const val MENU_ITEM_ADD_FROM_PICKED_LAYERS = 2
        private const val MENU_ITEM_ADD_FROM_LAYER_CONFIG = 3

        /**
         * These indexes follow the adapter's position order.
         */
        private const val SELECT_PAGE_IDX = 2
        private const val CONFIRMATION_PAGE_IDX = 3
    }
}
