/*
 * Lets the user browse the file system and pick a file, or a folder with the OK button. onCreate
 * reads the mode and filters from the intent, builds the layout in code and lists the start
 * directory. show fills both entries and the adapter in the same order, so a clicked position maps
 * straight to its File. Picking a file or confirming a folder ends the activity with a file uri.
 * The listed directory is saved and restored across re-creation.
 */
package com.miberen.mapapp.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.Locale

/**
 * Simple file system browser to pick a file or a folder.
 *
 * Intent action [ACTION_PICK_FILE] or [ACTION_PICK_FOLDER]; extras: [EXTRA_START_DIR] (File or
 * path), [EXTRA_TITLE], [EXTRA_HINT], [EXTRA_EXTENSION] / [EXTRA_EXTENSIONS] (only files with these
 * name endings are listed). The result (RESULT_OK) carries the picked file or folder as a file uri
 * in the intent data.
 */
class FileBrowseActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private lateinit var pathView: TextView
    private lateinit var adapter: ArrayAdapter<String>

    /**
     * The directory being listed. The OK button returns it, and onSaveInstanceState stores it.
     */
    private var currentDir: File = File("/")
    /**
     * Holds one entry per adapter row, in the same order, with null standing for the ".." row.
     */
    private var entries: List<File?> = emptyList()
    private var pickFolder = false
    /**
     * Null means there is no filter, so every file is listed.
     */
    private var extensions: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pickFolder = intent.action == ACTION_PICK_FOLDER
        // The array extra takes precedence over the single extension.
        extensions = intent.getStringArrayExtra(EXTRA_EXTENSIONS)
            ?: intent.getStringExtra(EXTRA_EXTENSION)?.let { arrayOf(it) }
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }

        // Saved state comes first, so a re-created activity stays in the same folder. Then comes
        // the extra as a File or path. The app's external files folder and then its internal files
        // folder are the fallbacks.
        val startDir = savedInstanceState?.getString(STATE_DIR)
            ?: when (val s = intent.extras?.get(EXTRA_START_DIR)) {
                is File -> s.absolutePath
                is String -> s
                else -> null
            }
            ?: getExternalFilesDir(null)?.absolutePath
            ?: filesDir.absolutePath

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        intent.getStringExtra(EXTRA_HINT)?.let { hint ->
            root.addView(TextView(this).apply { text = hint; setPadding(24, 16, 24, 8) })
        }
        pathView = TextView(this).apply { setPadding(24, 8, 24, 8) }
        root.addView(pathView)
        listView = ListView(this)
        // Height 0 with weight 1 lets the list fill the space between the path and the button.
        root.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        if (pickFolder) {
            root.addView(Button(this).apply {
                text = getString(android.R.string.ok)
                // Returns whatever folder is listed at the moment of the click.
                setOnClickListener { finishWith(currentDir) }
            })
        }
        setContentView(root)

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val f = entries.getOrNull(position)
            when {
                // The ".." row moves up to the parent folder.
                f == null -> currentDir.parentFile?.let { show(it) }
                f.isDirectory -> show(f)
                // In folder mode no files are listed, so a click can only open a folder.
                !pickFolder -> finishWith(f)
            }
        }

        // A start path that names a file lists its folder. A path with no parent falls back to
        // "/".
        show(File(startDir).let { if (it.isDirectory) it else it.parentFile ?: File("/") })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_DIR, currentDir.absolutePath)
    }

    /**
     * Folders always pass so that the user can navigate. Matching is by name ending and ignores
     * case, so "a.GPX" passes the extension ".gpx".
     */
    private fun accepts(f: File): Boolean {
        if (f.isDirectory) return true
        if (pickFolder) return false
        val exts = extensions ?: return true
        val name = f.name.lowercase(Locale.ROOT)
        return exts.any { name.endsWith(it.lowercase(Locale.ROOT)) }
    }

    /** Lists [dir]: ".." first (unless at the root), then folders, then files, each by name. */
    private fun show(dir: File) {
        currentDir = dir
        pathView.text = dir.absolutePath
        // listFiles returns null for a folder that cannot be read, which gives an empty list.
        // Hidden entries are dropped.
        val children = (dir.listFiles() ?: emptyArray()).filter { !it.isHidden && accepts(it) }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) }))
        val list = ArrayList<File?>()
        // The root has no parent, so no ".." row is added there.
        if (dir.parentFile != null) list.add(null)
        list.addAll(children)
        entries = list
        adapter.clear()
        // Folder names get a trailing "/" so they can be told apart from files.
        adapter.addAll(list.map { f -> if (f == null) ".." else if (f.isDirectory) f.name + "/" else f.name })
        adapter.notifyDataSetChanged()
    }

    private fun finishWith(f: File) {
        // The caller gets the pick as a file uri in the intent data.
        setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        finish()
    }

    companion object {
        const val ACTION_PICK_FILE = "de.miberen.tilemapview.util.PICK_FILE"
        const val ACTION_PICK_FOLDER = "de.miberen.tilemapview.util.PICK_FOLDER"
        const val EXTRA_START_DIR = "start.dir"
        const val EXTRA_TITLE = "com.miberen.filebrowser.TITLETEXT"
        const val EXTRA_HINT = "de.miberen.tilemapview.util.HINTTEXT"
        const val EXTRA_EXTENSION = "de.miberen.tilemapview.util.FILEEXT"
        const val EXTRA_EXTENSIONS = "de.miberen.tilemapview.util.FILEEXT_ARRAY"
        /**
         * The Bundle key under which the listed directory is saved.
         */
        private const val STATE_DIR = "dir"
    }
}
