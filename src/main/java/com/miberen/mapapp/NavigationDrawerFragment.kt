/*
 * Builds the navigation drawer list for TileMapActivity and turns taps on it into actions that run
 * once the drawer closes. onCreateView puts DrawerItem entries and separators in a fixed order and
 * hands them to DrawerAdapter, which picks a row layout from each item's type. The shapes entry is
 * added only for premium users. The upgrade entry is added only when the app is not Pro, and it is
 * kept in extraItem. onItemClick maps the tapped item's id, not its position, to a Runnable and
 * passes it to closeDrawerThen. onDrawerOpened and removeExtraItem rely on adapter, which is set
 * only in onCreateView, so the view must be created first.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.res.ids.ResourceIdSetH
import app.track.PremiumCheck
import strings.ResStrings
import com.miberen.mapapp.ShapeGridViewFragmentActivity
import com.miberen.mapapp.ui.EdgeToEdge2

class NavigationDrawerFragment : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Layout inflated as the fragment's root view in onCreateView.
     */
    private var layoutResId = ResourceIdBlockA.blockANavigationDrawer
    private lateinit var listView: ListView
    private lateinit var adapter: DrawerAdapter
    /**
     * When set, this item goes first in the list, ahead of the offline maps entry.
     */
    private var headerItem: DrawerItem? = null
    /**
     * Holds the upgrade entry only when onCreateView added it, so removeExtraItem knows which
     * adapter item to take out.
     */
    private var extraItem: DrawerItem? = null

    /**
     * id chooses the action in onItemClick, and type chooses the row layout in DrawerAdapter. A
     * subclass can override loadIcon, and a non-null Drawable from it wins over iconRes.
     */
    open class DrawerItem(
        val id: Int, val title: String?, val iconRes: Int, val type: ItemType = ItemType.ENTRY
    ) {

        enum class ItemType {
            HEADER, ENTRY, SEPARATOR
        }

        /**
         * Resolves the title from a string resource, and the type stays ENTRY.
         */
        constructor(ctx: Context, id: Int, titleRes: Int, iconRes: Int) : this(
            id, ctx.getString(titleRes), iconRes
        )

        open fun loadIcon(ctx: Context): Drawable? = null
    }

    /**
     * Its id of -1 matches no branch in onItemClick, and DrawerAdapter.isEnabled returns false for
     * it, so a separator never triggers an action.
     */
    class SeparatorItem : DrawerItem(-1, null, -1, ItemType.SEPARATOR)

    /**
     * Removes the upgrade item from the drawer.
     *
     */
    fun removeExtraItem() {
        /**
         * extraItem is null when the app was already Pro at view creation, and then there is
         * nothing to remove.
         */
        if (extraItem != null) {
            adapter.remove(extraItem)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapSettings.getSpecifics(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v: View = inflater.inflate(layoutResId, container, false)

        val ctx = requireContext()

        EdgeToEdge2.applyInsets(v)

        // onHeaderTouch consumes each MotionEvent of a gesture, so down, move and up each call
        // dispatchToMap.
        v.findViewById<View>(ResourceIds.resIdDrawerHeader)?.setOnTouchListener(::onHeaderTouch)
        listView = v.findViewById(ResourceIds.resIdDrawerList)

        val activity = requireActivity()
        // List order is display order, and ids are not sequential. For example: header, offline
        // maps (1), separator, routes (2), tracks (3), waypoints (4).
        val items = ArrayList<DrawerItem>()
        headerItem?.let { items.add(it) }
        items.add(DrawerItem(ctx, 1, ResourceIdBlockE.stringOfflineMaps, DrawableIds.drawableOfflineMaps))

        items.add(SeparatorItem())

        items.add(DrawerItem(ctx, 2, ResourceIdBlockE.stringRoutes, DrawableIds.drawableRoutes))
        items.add(DrawerItem(ctx, 3, ResourceIdBlockE.stringTracks, DrawableIds.drawableTracks))
        items.add(DrawerItem(ctx, 4, ResourceIdBlockE.stringWaypoints, DrawableIds.drawableWaypoints))

        // For premium users, shapes (16) sits between waypoints and the following separator.
        if (PremiumCheck.isPremium(activity.application)) {
            items.add(DrawerItem(ctx, 16, ResourceIdSetH.stringShapes, DrawableIds.drawableShapes))
        }

        items.add(SeparatorItem())

        items.add(DrawerItem(ctx, 5, ResourceIdBlockE.stringLayers, DrawableIds.drawableLayers))

        items.add(DrawerItem(ctx, 7, ResourceIdBlockE.stringSearch, DrawableIds.drawableSearch))

        items.add(SeparatorItem())

        items.add(DrawerItem(ctx, 9, ResourceIdBlockE.stringPoiList, DrawableIds.drawablePoiList))

        items.add(SeparatorItem())

        // The upgrade entry (14) is built only when not Pro. It is kept in extraItem so that
        // onDrawerOpened can drop it later.
        if (!AppUtils.isProVersion(activity.application)) {
            val upgradeItem = DrawerItem(ctx, 14, ResStrings.stringUpgrade, DrawableIds.drawableUpgrade)
            extraItem = upgradeItem
            items.add(upgradeItem)
        }

        // the flag is read but its value is not used
        resources.getBoolean(BoolRes.drawerBoolean)
        items.add(DrawerItem(ctx, 10, ResourceIdBlockE.stringCompass, DrawableIds.drawableCompass))
        items.add(DrawerItem(ctx, 11, ResourceIdBlockE.stringGpsStatus, DrawableIds.drawableGpsStatus))

        items.add(SeparatorItem())

        items.add(DrawerItem(ctx, 12, ResourceIdBlockE.stringSettings, DrawableIds.drawableSettings))

        // The adapter is built over this same items list, which removeExtraItem later edits
        // through the adapter.
        adapter = DrawerAdapter(activity, activity.layoutInflater, items)

        listView.adapter = adapter

        listView.onItemClickListener = this

        return v
    }

    private fun onHeaderTouch(v: View?, e: MotionEvent?): Boolean {
        dispatchToMap()
        return true
    }

    /**
     * Resolves the item by list position and then branches on its id. An unmatched id, such as -1
     * for a separator, yields no action.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val activity = this.activity as TileMapActivity

        when (val item = adapter.getItem(position)) {
            null -> {
                return
            }

            else -> {
                // For example, tapping tracks (id 3) builds a Runnable for openTracks, which
                // closeDrawerThen receives as the follow-up.
                val postClose = when (item.id) {
                    0 -> createAboutAction()

                    1 -> Runnable { openOfflineMaps(activity) }

                    2 -> Runnable { openRoutes(activity) }

                    3 -> Runnable { openTracks(activity) }

                    4 -> Runnable { openWaypoints(activity) }

                    5 -> Runnable { openLayers(activity) }

                    6 -> { // nightmode
                        // Night mode gets an action only when checkRequirements passes. Otherwise
                        // postClose is null and the tap falls to the header check below.
                        if (activity.checkRequirements()) {
                            Runnable { toggleNightMode(activity) }
                        } else {
                            null
                        }
                    }

                    7 -> Runnable { openSearch(activity) }

                    9 -> Runnable { openPoiList(activity) }

                    10 -> Runnable { openCompass(activity) }

                    11 -> Runnable { openGpsStatus(activity) }

                    12 -> Runnable { openSettingsPage(activity) }

                    14 -> Runnable { openHelp(activity) }

                    15 -> Runnable { noOpAction(this, activity) }

                    16 -> Runnable { openShapeList(activity) }

                    else -> null
                }

                when {
                    // With no action, only a HEADER item closes the drawer, and it does so without
                    // a follow-up. Other unmatched entries leave the drawer as it is.
                    postClose != null -> activity.closeDrawerThen(postClose)
                    item.type == DrawerItem.ItemType.HEADER -> {
                        activity.closeDrawerThen(null)
                    }
                }
            }
        }
    }

    fun refresh() {
    }

    /**
     * Called when the drawer has been opened: drops the upgrade item once the app is the Pro version.
     */
    fun onDrawerOpened() {
        // Takes the upgrade entry out once the app reports Pro, for example after a purchase made
        // while the drawer was closed.
        if (extraItem != null && AppUtils.isProVersion(requireActivity().application)) {
            removeExtraItem()
        }
    }

    /**
     * Adapter that provides the items for the NavDrawer.
     */
    private class DrawerAdapter(
        context: Context, private val inflater: LayoutInflater, objects: ArrayList<DrawerItem>
    ) : ArrayAdapter<DrawerItem>(context, ResourceIdBlockA.blockADrawerItem, objects) {

        /**
         * A null item counts as HEADER here. The values 0 to 2 must stay below getViewTypeCount so
         * ListView only hands back a convertView of the same type.
         */
        override fun getItemViewType(position: Int): Int = when (getItem(position)?.type ?: DrawerItem.ItemType.HEADER) {
            DrawerItem.ItemType.HEADER -> 0
            DrawerItem.ItemType.ENTRY -> 1
            DrawerItem.ItemType.SEPARATOR -> 2
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)

            // Because rows are recycled per view type, any convertView reaching a branch already
            // has that branch's layout.
            return when (item?.type ?: DrawerItem.ItemType.SEPARATOR) {
                DrawerItem.ItemType.ENTRY -> {
                    val view =
                        convertView ?: inflater.inflate(ResourceIdBlockA.blockADrawerItem, parent, false)
                    // The title and a left-hand icon go on text1. The loadIcon result is used when
                    // non-null, else iconRes, and an iconRes of 0 shows no icon.
                    view.findViewById<TextView>(android.R.id.text1)?.also { tv ->
                        tv.text = item?.title
                        item?.loadIcon(context)?.also { drawable ->
                            tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                        } ?: tv.setCompoundDrawablesWithIntrinsicBounds(item?.iconRes?:0, 0, 0, 0)
                    }
                    view
                }

                DrawerItem.ItemType.HEADER -> {
                    // No header layout is inflated here, so a header row renders only from a
                    // supplied convertView and otherwise throws NullPointerException.
                    convertView ?: throw NullPointerException()
                }

                DrawerItem.ItemType.SEPARATOR -> {
                    convertView ?: inflater.inflate(ResourceIdBlockA.blockADrawerSeparator, parent, false)
                }
            }

        }

        /**
         * Separators report disabled, so ListView does not deliver clicks for them.
         */
        override fun isEnabled(position: Int): Boolean = getItem(position)?.type != DrawerItem.ItemType.SEPARATOR

        override fun getViewTypeCount(): Int = 3
    }

    /**
     * Each helper below forwards to one TileMapActivity call, and the call is what counts. For
     * example, openRoutes calls startWaypointList, openWaypoints calls startTrackDetails, and
     * openSettingsPage calls refreshMapIfNeeded.
     */
    private fun openOfflineMaps(p: TileMapActivity) {
        p.startTripMaster()
    }

    private fun openRoutes(p: TileMapActivity) {
        p.startWaypointList()
    }

    private fun openTracks(p: TileMapActivity) {
        p.startTrackList()
    }

    private fun openWaypoints(p: TileMapActivity) {
        p.startTrackDetails()
    }

    private fun openLayers(p: TileMapActivity) {
        p.setupMenu()
    }

    private fun toggleNightMode(p: TileMapActivity) {
        p.toggleNightMode()
    }

    private fun openSearch(p: TileMapActivity) {
        p.openSearch()
    }

    private fun openPoiList(p: TileMapActivity) {
        p.openPoiList()
    }

    /**
     * Shared by item id 0 and by header touches, so both routes open AboutActivity after the
     * drawer closes.
     */
    private fun createAboutAction(): Runnable = Runnable { openAbout(this@NavigationDrawerFragment) }

    private fun openAbout(fragment: NavigationDrawerFragment) {
        val intent = Intent(fragment.context, AboutActivity::class.java)
        fragment.startActivity(intent)
    }

    /**
     * Casts the host to TileMapActivity, so the fragment must be attached to one.
     */
    private fun dispatchToMap() {
        (activity as TileMapActivity).closeDrawerThen(createAboutAction())
    }

    /**
     * Item 14, the upgrade entry, leads here and shows the purchase dialog.
     */
    private fun openHelp(p: TileMapActivity) {
        AppUtils.showPurchaseDialog(p)
    }

    private fun openGpsStatus(p: TileMapActivity) {
        p.openGpsStatus(0)
    }

    private fun openCompass(p: TileMapActivity) {
        p.openCompass()
    }

    private fun openSettingsPage(p: TileMapActivity) {
        p.refreshMapIfNeeded()
    }

    private fun openShapeList(p: TileMapActivity) {
        p.startActivity(Intent(p, ShapeGridViewFragmentActivity::class.java))
    }

    /**
     * Only evaluates a class reference, so id 15 closes the drawer with no other effect.
     */
    private fun noOpAction(f: NavigationDrawerFragment, p: TileMapActivity) {
        f::class.java
    }

    companion object
}
