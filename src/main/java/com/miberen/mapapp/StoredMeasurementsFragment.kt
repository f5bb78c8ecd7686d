/*
 * Shows the saved measurements in a list whose rows each have a thumbnail, time, type label, name
 * and optional note, loading them from MeasurementStore on the IO dispatcher. Selecting a row
 * opens a contextual action mode whose items show it on the map, share or export it through a
 * picker, rename it, delete it, or save it as a shape. The rename and delete dialogs report back
 * through the listener methods at the end, which check the same action codes, 3 and 2, that were
 * put into the dialogs' arguments. onCreateView must run before anything else because it sets
 * recyclerView and measureMan, which every later step reads.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.MeasurementStore
import app.bulkdownload.ShapeStore
import app.render.GeoObjectHelper
import app.thumbs.ThumbnailCache
import thumbs.ThumbnailRenderer
import app.track.PremiumCheck
import app.ui.ConfirmDialog
import app.ui.NameInputDialog
import app.ui.ItemPickerFragment
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.DistanceCalculator
import app.util.DistanceFormatter
import app.util.PolygonGeometry
import app.util.UnitFormatter
import com.miberen.mapapp.ShapeGridViewFragmentActivity
import com.miberen.mapapp.ui.CheckableHolder
import com.miberen.mapapp.ui.PaintFactory
import com.miberen.mapapp.ui.SelectableImageView
import geo.Overlay
import res.ColorRes
import res.CommonStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own selection listener and as the result listener for both dialogs, so the adapter,
 * the action mode and the dialogs all call back into this one object.
 */
class StoredMeasurementsFragment : Fragment(), SelectionAdapter.SelectionListener<Overlay>, ConfirmDialog.ConfigDialogListener,
    NameInputDialog.NameInputListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    /**
     * Holds the contextual bar while a selection exists and is null otherwise, so
     * onSelectionChanged can reuse a running mode instead of starting a second one.
     */
    private var actionMode: ActionMode? = null

    /**
     * Kept so onDestroyView can cancel a list load that is still running.
     */
    private var loadJob: Job? = null

    private lateinit var measureMan: MeasurementStore

    companion object {}

    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

            // The numeric item ids given here (1 to 6) are the cases matched in
            // onActionItemClicked, so an id changed here must be changed there too.
            menu.add(0, 1, 0, ResourceIdBlockE.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.add(0, 4, 0, ResourceIdBlockE.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 5, 0, ResourceIdBlockE.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // The save-as-shape item is only added when PremiumCheck passes, so case 6 cannot be
            // reached otherwise; it is skipped if the fragment has no activity.
            activity?.let {
                if (PremiumCheck.isPremium(it.application))
                    menu.add(0, 6, 0, ResourceIdBlockE.save_as_shape).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(0, 3, 0, ResourceIdBlockE.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 2, 0, CommonStrings.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        private fun showExportDialog(exportOnly: Boolean, m: Overlay) {
            val f = ItemPickerFragment()
            val args = Bundle()
            // The flag is left out rather than set to false when exportOnly is false, so the share
            // path sends no "export_only" key.
            if (exportOnly) args.putBoolean("export_only", true)
            args.putInt("dbItemType", 11)
            // Only the single passed overlay id is sent, together with the constant item type 11.
            args.putLongArray("dbItemIDs", longArrayOf(m.id))
            f.arguments = args
            DialogHelper.showDialog(this@StoredMeasurementsFragment, f)
        }

        private fun clearAdapterSelection(adapter: StoredMeasurementsAdapter) {
            adapter.clearSelection()
        }

        private fun openSingleMeasurement() {
            (recyclerView.adapter as StoredMeasurementsAdapter).let { adapter ->
                val selected = adapter.getSelectedItems()
                // Acts only on exactly one selected item; an empty selection does nothing.
                if (selected.size == 1) {
                    val m = selected.first()
                    val ctx = requireContext()
                    val mapSettings = MapSettings.getSpecifics(ctx)
                    // The target activity class comes from the map settings, and the extras name
                    // the kind of object ("measurement") and its id so that screen knows what to
                    // display.
                    val intent = Intent(ctx, mapSettings.getMapActivityClass())
                    intent.action = Intent.ACTION_VIEW
                    intent.putExtra("com.miberen.view.what", "measurement")
                    intent.putExtra("measure_info_id", m.id)

                    activity?.startActivity(intent)
                }
            }
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            return when (item.itemId) {
                1 -> {
                    openSingleMeasurement()
                    true
                }
                2 -> {
                    (recyclerView.adapter as StoredMeasurementsAdapter).let {
                        if (it.selectedIds.isNotEmpty()) {
                            // The selected ids are copied here when the menu item is tapped and
                            // carried inside the dialog arguments, so deletion uses this snapshot
                            // even if the selection changes while the dialog is open.
                            val toDelete = it.selectedIds.toTypedArray()

                            val dlg = ConfirmDialog()
                            val args = Bundle()
                            args.putString("msg", getString(ResourceIdBlockE.delete_measurements_confirm))
                            // Action code 2 is what onPositiveButtonClicked tests before it
                            // deletes.
                            args.putInt("action", 2)

                            val i = Intent()
                            i.putExtra("to_delete", toDelete.toLongArray())
                            args.putParcelable("returnData", i)

                            dlg.arguments = args
                            dlg.setTargetFragment(this@StoredMeasurementsFragment, 2)
                            dlg.show(requireActivity().supportFragmentManager, "dialog")
                        }
                    }
                    true
                }
                3 -> {
                    (recyclerView.adapter as StoredMeasurementsAdapter).let { adapter ->
                        val selectedItems = adapter.getSelectedItems()
                        if (selectedItems.size == 1) {
                            val selected = selectedItems.first()
                            val dlg = NameInputDialog()
                            val args = Bundle()
                            args.putString("title", getString(ResourceIdBlockE.rename))
                            // Pre-fills the input with the current name, and the item id travels
                            // with the dialog so onNameEntered knows which measurement to rename.
                            args.putString("name.sug", selected.name)
                            args.putLongArray("itemIds", longArrayOf(selected.id))
                            args.putInt("action", 3)
                            dlg.arguments = args
                            dlg.setTargetFragment(this@StoredMeasurementsFragment, 3)
                            dlg.show(requireActivity().supportFragmentManager, "dialog")
                        }
                    }
                    true
                }
                4 -> {
                    (recyclerView.adapter as StoredMeasurementsAdapter).let { adapter ->
                        val selectedItems = adapter.getSelectedItems()
                        if (selectedItems.size == 1) {
                            val selected = selectedItems.first()
                            showExportDialog(false, selected)
                        }
                    }
                    true
                }
                5 -> {
                    (recyclerView.adapter as StoredMeasurementsAdapter).let { adapter ->
                        val selectedItems = adapter.getSelectedItems()
                        if (selectedItems.size == 1) {
                            val selected = selectedItems.first()
                            showExportDialog(true, selected)
                        }
                    }
                    true
                }
                6 -> {
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    val selected = adapter.getSelectedItems()
                    context?.let { ctx ->
                        if (selected.size == 1) {
                            // Reloads the full record by id from the store, not the list item, and
                            // does nothing if the store returns null.
                            val m = measureMan.getMeasurement(selected.first().id)
                            if (null != m) {
                                val geometry = m.polygon
                                val attributes = HashMap<String, String>()
                                val df = DistanceFormatter()
                                // Branches on the record's count field: a path gets a formatted
                                // length attribute, an area gets perimeter and area attributes,
                                // and any other value gives null, so nothing is saved.
                                val features = when (m.count) {
                                    Overlay.OverlayKind.PATH.code -> {
                                        val distance = DistanceCalculator().calculate(geometry)
                                        attributes[getString(ResourceIdBlockE.length)] =
                                            UnitFormatter.formatDistanceDecimal(distance, null, df).format(ctx)

                                        GeoObjectHelper.createPath(ctx, geometry, attributes)
                                    }
                                    Overlay.OverlayKind.AREA.code -> {
                                        val metrics = PolygonGeometry().getMetrics(geometry)
                                        attributes[getString(ResourceIdBlockE.perimeter)] =
                                            UnitFormatter.formatDistanceDecimal(metrics.perimeter, null, df).format(ctx)
                                        attributes[getString(ResourceIdBlockE.area)] =
                                            UnitFormatter.formatArea(metrics.area, null, df).format(ctx)
                                        GeoObjectHelper.createPolygon(ctx, geometry, attributes)
                                    }
                                    else -> null
                                }
                                if (null != features) {
                                    // The collection entry is named with the area string only for
                                    // areas; every other kind that got here, which can only be a
                                    // path, gets the distance string.
                                    val name = getString(if (m.count == Overlay.OverlayKind.AREA.code) ResourceIdBlockE.area else ResourceIdBlockE.distance)
                                    val shapeStore = ShapeStore.getInstance(ctx)
                                    val collectionUid = getString(ResourceIdBlockE.measurements)
                                    val newId = shapeStore.insertFeatureCollection(features, collectionUid, name)
                                    // The store signals a failed insert with -1, and in that case
                                    // the user stays on this screen.
                                    if (newId != -1L) {
                                        // call ShapeGridViewFragmentActivity and finish this
                                        activity?.let { a ->
                                            a.startActivity(Intent(a, ShapeGridViewFragmentActivity::class.java))
                                            a.finish()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            (recyclerView.adapter as StoredMeasurementsAdapter).apply {
                // Clearing is posted to the RecyclerView's queue so it runs after this teardown
                // callback has returned, rather than changing the adapter inside it.
                recyclerView.post {
                    clearAdapterSelection(this)
                }
            }
        }
    }

    private class StoredMeasurementsAdapter(
        ctx: Context, measurements: List<Overlay>, selectionListener: SelectionAdapter.SelectionListener<Overlay>
    ) : SelectionAdapter<Overlay, StoredMeasurementsAdapter.ViewHolder>(ctx, measurements, selectionListener) {

        /**
         * onCheckedChanged copies the checked state onto each text view's selected flag, so any
         * selected-state styling in the row follows the check.
         */
        class ViewHolder(itemView: View) : CheckableHolder(itemView) {
            val imageView = itemView.findViewById<SelectableImageView>(ResourceIdBlockA.thumbnail)
            val timeView: TextView = itemView.findViewById(ResourceIdBlockA.tv_time)
            val typeView: TextView = itemView.findViewById(ResourceIdBlockA.tv_type)
            val nameView: TextView = itemView.findViewById(ResourceIdBlockA.tv_name)
            val noteView: TextView = itemView.findViewById(ResourceIdBlockA.tv_description)

            override fun onCheckedChanged(checked: Boolean) {
                timeView.isSelected = checked
                typeView.isSelected = checked
                nameView.isSelected = checked
                noteView.isSelected = checked
            }
        }

        /**
         * Two thumbnail styles are built once per adapter: a fill style with a plain paint, and a
         * stroke style with an extra outline paint whose color and width come from resources.
         */
        private val normalStyle: ThumbnailRenderer.ThumbnailStyle
        private val selectedStyle: ThumbnailRenderer.ThumbnailStyle

        // refreshes the row (or the whole list) once a thumbnail has been rendered
        private val cache: ThumbnailCache = ThumbnailCache(ctx) { b, i ->
            if (b) {
                // A position of NO_POSITION means no single row can be targeted, so the whole list
                // is refreshed instead.
                if (i != RecyclerView.NO_POSITION) notifyItemChanged(i)
                else notifyDataSetChanged()
            }
        }

        init {
            normalStyle = ThumbnailRenderer.ThumbnailStyle(PaintFactory.createFillStyle(ctx), true, Color.BLUE, Color.BLUE)
            normalStyle.setPaint(PaintFactory.createPaint(ctx))
            selectedStyle = ThumbnailRenderer.ThumbnailStyle(PaintFactory.createStrokeStyle(ctx), true, Color.BLUE, Color.BLUE)
            selectedStyle.setOutlinePaint(PaintFactory.createPaint(ctx).apply {
                color = ContextCompat.getColor(ctx, ColorRes.thumb_outline)
                strokeWidth = ctx.resources.getDimension(DimenRes.thumb_outline_width)
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(inflater.inflate(LayoutIds.item_stored_measurement, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            bindItem(holder, position)
        }

        fun bindItem(vh: ViewHolder, position: Int) {
            val m = items[position]
            // The style is chosen by the measurement's count field, not by whether the row is
            // selected: 0 gives normalStyle and any other value gives selectedStyle. The same test
            // picks the distance or area label below.
            val bmp = cache.getPathBitmap(
                context, m.polygon, vh.imageView.getImageView(), position,
                if (m.count == 0) normalStyle else selectedStyle
            )
            // A null bitmap hides the image; visibility is set in both branches so a recycled row
            // never keeps a stale thumbnail or state.
            vh.imageView.visibility = if (null != bmp) {
                vh.imageView.setImageBitmap(bmp)
                View.VISIBLE
            } else View.GONE

            vh.timeView.text = DateFormatter.formatTime(m.time)
            vh.typeView.text = context.getString(if (m.count == 0) ResourceIdBlockE.distance else ResourceIdBlockE.area)
            vh.nameView.text = m.name
            // A null description makes the check false, the same as a blank one, so in both cases
            // the note view is hidden.
            if (m.description?.isNotBlank() == true) {
                vh.noteView.text = m.description
                vh.noteView.visibility = View.VISIBLE
            } else vh.noteView.visibility = View.GONE

            // Called after the row's content is set, so the base class applies selection state for
            // this id on top of the finished row.
            bindViewHolder(vh, m.id, position, vh.imageView)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.fragment_stored_measurements, container, false)

        // The context is captured before the coroutine starts, so setupAdapter receives the same
        // context even though it runs after the IO load.
        val ctx = requireContext()

        recyclerView = v.findViewById(ResourceIdBlockA.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        emptyView = v.findViewById(ResourceIdBlockA.empty_view)

        measureMan = MeasurementStore.getInstance(ctx)

        // The query runs on the IO dispatcher and the adapter is attached back on the main thread.
        // Until then the RecyclerView has no adapter, and the action-mode code that casts the
        // adapter is only reached after a selection, which needs the adapter.
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val measurements = withContext(Dispatchers.IO) {
                measureMan.getMeasurements()
            }
            setupAdapter(ctx, measurements)
            // The empty view is only ever made visible here and on delete, never hidden again,
            // because the list only shrinks after loading.
            if (measurements.isEmpty()) {
                emptyView.visibility = View.VISIBLE
            }
        }

        return v
    }

    override fun onDestroyView() {
        // Cancelling the load keeps a late result from calling setupAdapter on the views of a
        // destroyed layout.
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    private fun setupAdapter(ctx: Context, measurements: List<Overlay>) {
        // A new adapter replaces any old one, so its selection starts empty; renaming relies on
        // this to reset the list.
        recyclerView.adapter = StoredMeasurementsAdapter(ctx, measurements, this).apply {
            selectionMode = SelectionAdapter.SelectionMode.SingleClickSelect
            allowMultiple = false
        }
    }

    override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: Overlay?) {
        if (checkedIDs.isNotEmpty()) {
            // The first non-empty selection starts the action mode, and later changes only update
            // its title with the number of checked ids.
            actionMode = actionMode ?: activity?.startActionMode(ActionModeCallback())
            actionMode?.title = checkedIDs.size.toString()
        } else {
            // An empty selection closes the bar; the field is cleared so the next selection starts
            // a fresh mode.
            actionMode?.finish()
            actionMode = null
        }
    }

    override fun onItemClicked(clickedItemId: Long) {}

    override fun isSelectable(clickedItem: Overlay): Boolean {
        return false
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        if (actionCode == 2) {
            returnData?.let {
                (recyclerView.adapter as StoredMeasurementsAdapter).apply {
                    val toDelete = it.getLongArrayExtra("to_delete")
                    if (null != toDelete) {
                        val ids = toDelete.toTypedArray()
                        // Rows are removed from the adapter only if the store reports at least one
                        // deleted row, so a failed delete leaves the list unchanged.
                        if (measureMan.deleteMeasurements(ids) > 0) {
                            removeItems(ids)
                        }
                        // Checked whether or not anything was deleted, so the empty view appears
                        // once the last row is gone.
                        if (itemCount == 0) emptyView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onNeutralButtonClicked(actionCode: Int) {}

    override fun onDialogCancelled(actionCode: Int) {}

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {}

    override fun onNameEntered(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        if (actionCode == 3) {
            itemIds?.let { ids ->
                ids.firstOrNull()?.let {
                    measureMan.getMeasurement(it)?.let { m ->
                        CoroutineScope(Dispatchers.Main).launch {
                            val measurements = withContext(Dispatchers.IO) {
                                measureMan.renameMeasurement(m, name)
                                measureMan.getMeasurements()
                            }
                            // The UI update is skipped when the fragment has no context by the
                            // time the reload finishes, since setupAdapter needs one.
                            context?.let { ctx ->
                                actionMode?.finish()
                                actionMode = null
                                // Rebuilding the adapter after the action mode is closed also
                                // drops the old selection, so the list and the contextual bar stay
                                // in step.
                                setupAdapter(ctx, measurements)
                            }
                        }
                    }
                }
            }
        }
    }
}
