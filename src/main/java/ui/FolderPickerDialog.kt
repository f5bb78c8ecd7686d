/*
 * Lets the user pick a target folder for moving list items. The folders are the folder items
 * among the root children that the target fragment (a ChildrenProvider) supplies; the first row is
 * the root itself, labelled with the "base_path_name" argument. The picked folder id (-1 for the
 * root) goes to the target fragment when it is a FolderSelectedListener.
 */
package ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import geo.FolderItem

/**
 * Dialog listing the folders an item can be moved to.
 */
class FolderPickerDialog : DialogFragment() {

    /** Supplies the items inside a folder (-1 is the root). */
    interface ChildrenProvider {
        fun getChildren(folderId: Long): List<FolderItem>
    }

    /** Receives the id of the picked folder (-1 is the root). */
    interface FolderSelectedListener {
        fun onFolderSelected(folderId: Long)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val parentId = args.getLong("folderId", -1)
        val rootName = args.getString("base_path_name") ?: "/"

        val ids = ArrayList<Long>()
        val names = ArrayList<String>()
        ids.add(-1L)
        names.add(rootName)

        val provider = targetFragment as? ChildrenProvider
        provider?.getChildren(parentId)?.forEach {
            if (it.selectable) {
                ids.add(it.id)
                names.add(it.name)
            }
        }

        val builder = AlertDialog.Builder(requireActivity())
        args.getString("title")?.let { builder.setTitle(it) }
        builder.setItems(names.toTypedArray()) { _, which ->
            (targetFragment as? FolderSelectedListener)?.onFolderSelected(ids[which])
            dismiss()
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }
}
