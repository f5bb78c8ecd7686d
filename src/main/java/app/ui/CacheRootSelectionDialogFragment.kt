/*
 * Lets the user pick a storage volume as the cache root. When the view is built, a coroutine looks
 * up volumes off the main thread and then does one of three things: it reports the first volume
 * straight away, shows a toast when none exist, or fills the list through CacheRootAdapter. Taps
 * go through onItemClick, which may hold a non-primary volume in pendingSelection until
 * selectPending is called. A choice reaches the hosting activity only if it implements
 * FolderSelectListener. The lookup job is kept in volumeJob so onDestroyView can cancel it.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.util.ErrorLog
import app.util.UnitFormatter
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StorageLocator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import v.CommonStrings
import java.io.File

/**
 * Fragment to display a list of root storage locations.
 */
class CacheRootSelectionDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    /**
     * Null until volumes load and the list branch runs, so taps before then, or after an automatic
     * pick, do nothing.
     */
    private var adapter: CacheRootAdapter? = null
    /**
     * When false (the default), the list is skipped and the first found volume is chosen
     * automatically.
     */
    private var showNoAutomatic = false
    /**
     * When false, tapping the volume flagged as selected only shows a toast instead of reporting
     * it.
     */
    private var allowSelectCurrent = true
    private var rootPath: String? = null
    /**
     * Set by onItemClick when the write-storage permission check returns false; selectPending
     * later reports it.
     */
    private var pendingSelection: StorageLocator.Volume? = null
    private var volumeJob: Job? = null

    interface FolderSelectListener {
        fun folderSelected(folder: File)
    }

    /**
     * When the hosting activity is not a FolderSelectListener this does nothing, not even dismiss;
     * otherwise it passes the volume's file and closes the dialog.
     */
    private fun notifyFolderSelected(dirInfo: StorageLocator.Volume) {
        val act = activity
        if (act is FolderSelectListener) {
            act.folderSelected(dirInfo.file)

            dialog?.dismiss()
        }
    }

    /**
     * Selects the pending [StorageLocator.Volume] and notifies listener.
     */
    fun selectPending() {
        // No-op when nothing is pending; the field is not cleared, so a second call reports the
        // same volume again.
        pendingSelection?.let {
            notifyFolderSelected(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Cancelable only when "cancel" is present and true; with no arguments the dialog cannot
        // be dismissed by back press or outside touch.
        isCancelable = args != null && args.containsKey("cancel") && args.getBoolean("cancel", false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        dlg.setTitle(ResourceIdBlockE.cacheRootSelectionTitle)
        return dlg
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Flags keep their defaults (list skipped, current location allowed) for any key that is
        // absent.
        arguments?.let { args ->
            if (args.containsKey("show_no_automatic")) {
                showNoAutomatic = args.getBoolean("show_no_automatic", false)
            }
            if (args.containsKey("allow_select_current")) {
                allowSelectCurrent = args.getBoolean("allow_select_current", true)
            }
        }

        val ctx = context
        val rootView = inflater.inflate(ResourceIdBlockA.cacheRootSelectionLayout, container, false)
        try {
            // A null context throws here; the outer catch logs it and the empty view is returned
            // without starting the lookup.
            rootPath = AppUtils.getRootStorageDir(ctx!!).absolutePath
            val pb = rootView.findViewById<ProgressBar>(ResourceIds.progressBar)
            val lv = rootView.findViewById<ListView>(android.R.id.list)

            // Runs on the main dispatcher so the views can be touched after the IO call;
            // onDestroyView cancels the job so no update reaches a destroyed view.
            volumeJob = CoroutineScope(Dispatchers.Main).launch {
                val objs = try {
                    withContext(Dispatchers.IO) {
                        StorageLocator.findVolumes(ctx, rootPath)
                    }
                } catch (e: Exception) {
                    // Cancellation from onDestroyView is rethrown so it ends the coroutine instead
                    // of being logged as an error.
                    if (e is CancellationException) throw e
                    ErrorLog.logExceptionWithTag(e)
                    pb.visibility = View.GONE
                    return@launch
                }
                if (objs.isEmpty()) {
                    // no storage location available
                    Toast.makeText(ctx, CommonStrings.noStorageFound, Toast.LENGTH_SHORT).show()
                    pb.visibility = View.GONE
                } else if (!showNoAutomatic && objs.isNotEmpty()) {
                    // choose a location automatically without showing the list
                    val automatic = objs.first()
                    // On this path the progress bar stays visible, and the dialog closes only if
                    // the activity is a listener.
                    notifyFolderSelected(automatic)
                } else {
                    adapter = CacheRootAdapter(ctx, inflater, objs)
                    lv.adapter = adapter
                    pb.visibility = View.GONE
                }
                // Set on every path that gets here, including the automatic one where no adapter
                // is attached.
                lv.choiceMode = AbsListView.CHOICE_MODE_SINGLE
                lv.onItemClickListener = this@CacheRootSelectionDialogFragment

            }
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }
        return rootView
    }

    override fun onDestroyView() {
        volumeJob?.cancel()
        volumeJob = null
        super.onDestroyView()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        adapter?.getItem(position)?.let { dirInfo ->
            // don't allow picking the current path, if so configured
            if (!allowSelectCurrent && dirInfo.selected) {
                Toast.makeText(context, "This location is currently set", Toast.LENGTH_SHORT).show()
                return
            }

            // Non-primary volumes need the write-storage permission, checked with request code 17;
            // if the check returns false the volume waits in pendingSelection instead of being
            // reported.
            if (!dirInfo.primary) {
                val ctx = requireActivity()
                if (AppUtils.checkWriteStoragePermission(
                        ctx,
                        childFragmentManager, 17
                    )
                ) {
                    notifyFolderSelected(dirInfo)
                } else {
                    pendingSelection = dirInfo
                }
            } else {
                notifyFolderSelected(dirInfo)
            }

        }
    }

    private class CacheRootAdapter(context: Context, private val layoutInflater: LayoutInflater, extDirs: ArrayList<StorageLocator.Volume>) : ArrayAdapter<StorageLocator.Volume>(context, ResourceIdBlockA.cacheRootListItem, extDirs) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var rootView = convertView
            val holder: ViewHolder
            if (rootView == null) {
                rootView = layoutInflater.inflate(ResourceIdBlockA.cacheRootListItem, parent, false)
                holder = ViewHolder(rootView)
                rootView.tag = holder
            } else {
                // Reused rows carry the ViewHolder stored in their tag when first inflated, so
                // findViewById runs once per row view.
                holder = convertView!!.tag as ViewHolder
            }
            val item = getItem(position)

            holder.getSubtitleText().text = item!!.label
            holder.getTitleText().text = UnitFormatter.formatByteCount(context, item.freeBytes)
            holder.getPathText().text = item.file.absolutePath

            // The badge is hidden explicitly in the else branch because a recycled row may still
            // show it from an earlier item.
            if (item.selected) {
                holder.getBadgeText().setText(ResourceIdBlockE.currentLocation)
                holder.getBadgeText().visibility = View.VISIBLE
            } else {
                holder.getBadgeText().visibility = View.GONE
            }

            return rootView
        }

        private class ViewHolder(v: View) {
            private val titleText = v.findViewById<TextView>(ResourceIds.cacheRootName)
            private val subtitleText = v.findViewById<TextView>(ResourceIds.cacheRootSize)
            private val pathText = v.findViewById<TextView>(ResourceIds.cacheRootPath)
            private val badgeText = v.findViewById<TextView>(ResourceIds.cacheRootBadge)
            /**
             * Each of these two getters returns the other field, so the label lands in the
             * cacheRootName view and the free-space text in the cacheRootSize view.
             */
            fun getTitleText(): TextView = subtitleText
            fun getSubtitleText(): TextView = titleText
            fun getPathText(): TextView = pathText
            fun getBadgeText(): TextView = badgeText
        }
    }

    companion object
}
