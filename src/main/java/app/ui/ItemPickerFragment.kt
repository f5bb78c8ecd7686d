/*
 * Lets the user pick an export format and a file name for items held in an ExportViewModel shared
 * with the hosting activity. onCreate copies the arguments into that view model: the item type,
 * either database IDs or temporary parcelable points, and a single-file flag. onCreateView fills
 * the label and name field from the view model and defaults the format to the first available one.
 * It lists the formats as radio buttons, and the adapter writes each new choice back to the view
 * model. The share button runs the export with the typed name and closes the dialog.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import geo.Waypoint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miberen.mapapp.AppLayouts
import com.miberen.mapapp.AppStrings
import com.miberen.mapapp.FileExportUtils
import com.miberen.mapapp.ResourceIds

import AppRes.BoolResources

/**
 * Fragment to show a list of export formats.
 */
@StabilityInferred(parameters = 0)
class ItemPickerFragment : DialogFragment() {

    /**
     * Scoped to the activity, so the settings written here are shared with it and outlive this
     * dialog.
     */
    private val viewModel: ExportViewModel by activityViewModels()

    private lateinit var headerView: View
    private lateinit var nameInput: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var formatAdapter: FormatAdapter
    private lateinit var shareButton: Button

    private fun onShareClicked(view: View) {
        viewModel.export(requireActivity(), nameInput.text.toString())
        dismiss()
    }

    private fun applyFormat(newFormat: FileExportUtils.ExportFormat) {
        viewModel.format = newFormat
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.arguments?.let { args ->
            if (args.getBoolean("explicit_set_style", false)) {
                setStyle(STYLE_NO_TITLE, com.google.android.material.R.style.Theme_AppCompat_DayNight_Dialog)
            }
            // Keeps the view model's current type when the argument is missing.
            viewModel.exportType = args.getInt("dbItemType", viewModel.exportType)

            // Database IDs take precedence over "tmpWPs". Choosing them empties the pending
            // points, so only one source of items is set.
            if (args.containsKey("dbItemIDs")) {
                viewModel.pendingItems.clear()
                viewModel.selectedIds = args.getLongArray("dbItemIDs")
            } else if (args.containsKey("tmpWPs")) {
                val tmpPoints = args.getParcelableArrayList<Waypoint>("tmpWPs")
                // A missing or empty "tmpWPs" list leaves the previous pending items and
                // selectedIds as they were.
                if (!tmpPoints.isNullOrEmpty()) viewModel.pendingItems.apply {
                    clear()
                    addAll(tmpPoints)
                }
            }

            // Resets to false whenever arguments exist without "export_only".
            viewModel.singleFile = args.getBoolean("export_only", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ctx = requireContext()

        val view = inflater.inflate(AppLayouts.exportDialog, container, false)

        view.findViewById<TextView>(ResourceIds.tvExportLabel).text = viewModel.getExportLabel(ctx)

        // Wide layouts get 2 name lines and three format columns; narrow ones get 5 lines and one
        // column.
        val isWide = resources.getBoolean(BoolResources.isWide)

        headerView = view.findViewById(ResourceIds.headerView)
        nameInput = view.findViewById(ResourceIds.etName)
        nameInput.setText(viewModel.buildTitle(ctx))
        nameInput.maxLines = if (isWide) 2 else 5
        recyclerView = view.findViewById(ResourceIds.recyclerView)
        shareButton = view.findViewById(ResourceIds.btShare)
        if(viewModel.singleFile) { shareButton.setText(AppStrings.shareLabel) }
        shareButton.setOnClickListener(::onShareClicked)

        val availableFormats = viewModel.getAvailableFormats()
        if(availableFormats.isNotEmpty()) {
            // Overwrites any earlier choice each time the view is built. With no formats, the view
            // model keeps its previous format, which then becomes the adapter's initial selection.
            viewModel.format = availableFormats.first()
        }

        recyclerView.layoutManager = GridLayoutManager(ctx, if (isWide) 3 else 1)
        formatAdapter = FormatAdapter(ctx, availableFormats, viewModel.format) { applyFormat(it) }
        recyclerView.adapter = formatAdapter

        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, once the dialog window exists, to stretch the window to the full screen
        // in both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private class FormatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val radioButton: RadioButton = itemView as RadioButton
    }

    private class FormatAdapter(
        private val context: Context,
        private val formats: List<FileExportUtils.ExportFormat>,
        initialFormat: FileExportUtils.ExportFormat,
        private val onFormatSelected: ((FileExportUtils.ExportFormat) -> Unit)?
    ) : RecyclerView.Adapter<FormatViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        private var selectedFormat = initialFormat
        /**
         * Starts at 0, which matches the fragment making the first available format the initial
         * one.
         */
        private var selectedIndex: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormatViewHolder {
            val view = inflater.inflate(AppLayouts.exportFormatItem, parent, false)
            return FormatViewHolder(view)
        }

        override fun getItemCount() = formats.size

        override fun onBindViewHolder(holder: FormatViewHolder, position: Int) {
            val adapterPosition = holder.absoluteAdapterPosition
            val format = formats[adapterPosition]
            holder.radioButton.text = FileExportUtils.getFormatName(context, format)
            // Compared by identity, so the check mark follows the very object held as selected,
            // not an equal copy.
            val isSelected = format === selectedFormat
            holder.radioButton.isChecked = isSelected
            holder.radioButton.setOnClickListener {
                // Clicking the already selected row does nothing. Otherwise the old row is rebound
                // so it unchecks, and the new format is passed to the callback. adapterPosition is
                // the value captured at bind time.
                if (adapterPosition != selectedIndex) {
                    notifyItemChanged(selectedIndex)
                    selectedFormat = format
                    selectedIndex = adapterPosition
                    onFormatSelected?.invoke(format)
                }
            }
        }
    }
}
