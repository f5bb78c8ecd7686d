/*
 * Shows a dialog with a scrollable menu of grouped buttons for adding maps. buildMenuGroups
 * decides which groups and items exist from feature checks on the lazily created viewModel, and
 * onCreateView turns each group into a labeled vertical layout of inflated buttons. A click first
 * checks the item's code flag, then permission through the viewModel, and only then dispatches its
 * ItemAction: a KClass starts that activity, the Int 0x4030 goes to the menu factory, and any
 * other Int goes to MapImporter.startPickFor. The dialog is dismissed after a dispatch or a
 * refused flag, but stays open while a permission is requested.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.res.ids.ResourceIdSetH
import app.util.MapImporter
import com.miberen.mapapp.view.LabeledLinearLayout
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity
import com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2
import kotlin.reflect.KClass

class MapMenuFragment : DialogFragment() {

    /**
     * Holds either a KClass to launch or an Int passed on by the click handler; any other value
     * only leads to dismissing the dialog.
     */
    class ItemAction(val value: Any?)

    private abstract class LabeledItem(val label: String) {
        var action: ItemAction? = null
    }

    /**
     * The code is the feature flag the click handler checks with isFlagEnabled and passes to the
     * viewModel's permission checks.
     */
    private class ActionItem(label: String, val code: Int) : LabeledItem(label)

    private class ItemGroup(label: String) : LabeledItem(label) {
        val items = ArrayList<ActionItem>()
    }

    /**
     * Built on first access with requireActivity, so it must only be touched while the fragment is
     * attached; the same instance then serves every feature check and click.
     */
    private val viewModel: MapExtension by lazy {
        val a = requireActivity()
        val h = MapSettings.getSpecifics(a)
        h.createDownloader(a.application)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.setTitle(ResourceIdBlockE.menuAddMap)

        val ctx = requireContext()
        val a = requireActivity()

        val sv = ScrollView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val groupsContainer = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
        }
        // The ScrollView takes a single child, so all groups are stacked inside this one vertical
        // layout.
        sv.addView(groupsContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // One padding value is applied to all four sides of every group.
        val p = resources.getDimensionPixelSize(AnimRes.DimenRes.menuGroupPadding)
        buildMenuGroups(ctx).forEach { group ->
            val groupContainer = LabeledLinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setLabel(group.label)
                paintText.color = ContextCompat.getColor(context, AnimRes.ColorRes.menuGroupLabel)
                setPadding(p, p, p, p)
            }
            group.items.forEach { item ->
                val view = inflater.inflate(ResourceIdBlockA.mapMenuItem, container, false)
                view as Button
                view.text = item.label
                view.setOnClickListener {
                    // Items can be shown through hasFeature's mask match while the flag itself is
                    // off; such a click shows the default message for that code and closes the
                    // dialog.
                    if (!isFlagEnabled(item.code)) {
                        AppUtils.showDefaultMessageDialog(a, item.code)
                        dismiss()
                        return@setOnClickListener
                    }
                    // When permission is missing, the action is started and the handler returns
                    // without dismissing, so the user can tap again once it is granted.
                    if (viewModel.needsPermission(ctx, item.code) && !viewModel.isEnabledFor(ctx, item.code)) {
                        viewModel.startAction(a, item.code)
                        return@setOnClickListener
                    }

                    val action = item.action
                    if (action != null) {
                        // A class value means an activity to start, as with the local cache, tiled
                        // and WMS items.
                        if (action.value is KClass<*>) {
                            val intent = Intent(context, action.value.java)
                            startActivity(intent)
                        } else {
                            if (action.value is Int) {
                                // 0x4030 is handled by the menu factory itself
                                if (action.value == 0x4030) {
                                    val mf = MapSettings.getSpecifics(context).createMenuFactory()
                                    mf?.performAction(a)
                                } else {
                                    // Every other Int, for example 4716 for MBTiles or 4712 for
                                    // the Mapsforge import, goes straight to
                                    // MapImporter.startPickFor with the activity.
                                    MapImporter.startPickFor(a, action.value)
                                }
                            }
                        }
                        dismiss()
                    } else {
                        // An item without an action only shows a toast and leaves the dialog open.
                        Toast.makeText(ctx, "No return value defined", Toast.LENGTH_SHORT).show()
                    }


                }
                groupContainer.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            groupsContainer.addView(groupContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        return sv
    }

    /**
     * Groups come out in a fixed order: the menu-factory group when a factory exists, then map
     * files, then vector maps; with no features the list is empty and the dialog shows no buttons.
     */
    private fun buildMenuGroups(ctx: Context): List<ItemGroup> {
        val lst = ArrayList<ItemGroup>()

        val h = MapSettings.getSpecifics(activity)
        h.createMenuFactory()?.also { mf ->
            val group = ItemGroup(getString(ResourceIdSetH.menuGroupPremiumMaps))
            // Code 1 is the flag that is checked on click, and 0x4030 routes the click back to a
            // newly created menu factory.
            group.items.add(ActionItem(mf.getTitle(ctx), 1).apply { action = ItemAction(0x4030) })
            lst.add(group)
        }
        // hasFeature also accepts a mask match, so these decide visibility only; the click still
        // requires isFlagEnabled for the item's code.
        val rt = hasFeature(64)
        val wms = hasFeature(8)
        val lf = hasFeature(4)
        val mb = hasFeature(2048)
        val gh = hasFeature(4096)
        val nn = hasFeature(16384)
        val shp = hasFeature(1024)
        val gpx = hasFeature(16)
        val ofl = hasFeature(2)
        val tiled = hasFeature(1)
        // Unlike the other features, Mapsforge needs flag 32 to be truly enabled and the layer
        // class lookup to succeed.
        val mpsfrg = isFlagEnabled(32) && h.findLayerClass("tc.mpsfrg") != null
        // The files group is created only when at least one of these features is present.
        if (ofl || lf || rt || shp || mb || tiled || wms || gh || nn) {
            val group = ItemGroup(ctx.getString(AnimRes.ResStrings.menuGroupMapFiles))
            if (lf) {
                // Code 0x04 equals the lf flag 4, keeping the visibility check and the click check
                // on the same feature.
                group.items.add(ActionItem(getString(ResourceIdBlockE.menuLocalTileCache), 0x04).apply { action = ItemAction(AddLocalCacheLayerFragmentActivity::class) })
            }
            if (mb) group.items.add(ActionItem("MBTiles", 2048).apply { action = ItemAction(4716) })
            if (rt) group.items.add(ActionItem(getString(ResourceIdBlockE.menuImportOzi), 64).apply { action = ItemAction(4700) })
            if (gh) group.items.add(ActionItem(getString(ResourceIdSetH.menuImportGeopdf), 4096).apply { action = ItemAction(4717) })
            if (nn) group.items.add(ActionItem(getString(ResourceIdSetH.menuImportGeotiff), 16384).apply { action = ItemAction(4718) })
            if (shp) group.items.add(ActionItem(getString(ResourceIdBlockE.menuImportRaster), 1024).apply { action = ItemAction(4711) })
            if (tiled) group.items.add(ActionItem(getString(ResourceIdBlockE.menuAddTiledLayer), 1).apply { action = ItemAction(AddTiledOnlineLayerFragmentActivity::class) })
            if (wms) group.items.add(ActionItem(getString(ResourceIdBlockE.menuAddWmsLayer), 8).apply { action = ItemAction(AddWMSLayerFragmentActivity2::class) })
            lst.add(group)
        }
        if (gpx || mpsfrg) {
            val group = ItemGroup("Vector Maps")
            if (mpsfrg) {
                // Both Mapsforge entries share code 32, so one flag governs the import and the
                // browse items.
                group.items.add(ActionItem(getString(ResourceIdBlockE.menuImportMapsforge), 32).also { it.action = ItemAction(4712) })
                group.items.add(ActionItem(getString(ResourceIdBlockE.menuBrowseMapsforge), 32).also { it.action = ItemAction(BrowseMapsforgeMapsFragmentActivity::class) })
            }
            if (gpx) group.items.add(ActionItem(getString(ResourceIdBlockE.menuImportGarmin), 16).also { it.action = ItemAction(4715) })
            lst.add(group)
        }
        return lst
    }

    /**
     * True when the feature is supported for this context or the flag matches the viewModel's
     * masks.
     */
    private fun hasFeature(flag: Int): Boolean {
        return viewModel.supportsFeature(requireContext(), flag) || viewModel.matchesMasks(flag)
    }

    /**
     * Stricter than hasFeature: only the supported-feature check counts.
     */
    private fun isFlagEnabled(flag: Int): Boolean {
        return viewModel.supportsFeature(requireContext(), flag)
    }

    companion object
}
