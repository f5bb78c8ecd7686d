/*
 * Lets the user pick a folder of cached map tiles, checks it in the background and registers it as
 * a local cache layer. ScanCacheFolderTask treats one- or two-digit subfolders as zoom levels and
 * derives the zoom range from them. It searches those folders in ascending numeric order for the
 * first image tile and, from that tile's path, a start zoom and position. onPostExecute stores the
 * result in cacheInfo, fills the form and enables the Test button, which previews a
 * LocalCacheTileLayer. saveCacheLayer builds the same layer from cacheInfo, inserts it into
 * LayerDatabase and closes the host activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.bulkdownload.LayerDatabase
import app.task.ActivityAsyncTask
import app.util.FileCollector
import app.util.FileUtils
import com.miberen.mapapp.util.FileBrowseActivity
import java.io.File
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

class LocalCacheFragment : Fragment() {

    /**
     * Result of one folder scan: valid is false when no zoom folders or no image tile were found.
     * extension includes the leading dot, and extentX, extentY and zoomLevel give the preview's
     * start position.
     */
    class CacheFolderInfo(val folder: File) {
        var valid = false
        var minZoom = 0
        var maxZoom = 0
        var extension: String? = null
        var suffix: String? = null
        var extentY = 0.0
        var extentX = 0.0
        var zoomLevel = 0
    }

    private lateinit var etPath: EditText
    private lateinit var etName: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var btBrowse: Button
    private lateinit var btTest: Button

    private lateinit var mapViewRoot: View
    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    private var cacheInfo: CacheFolderInfo? = null

    /**
     * Set from the background scan to the first image tile file found; it is read back to derive
     * the preview's start position.
     */
    private var cacheFolder: File? = null
    private val tileIndexer = ViewStateHolder()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ret = inflater.inflate(ResourceIdBlockA.fragmentAddLocalCache, container, false)

        etPath = ret.findViewById(ResourceIds.etPath)
        etName = ret.findViewById(ResourceIds.etName)
        etMinZoom = ret.findViewById(ResourceIds.etMinZoom)
        etMaxZoom = ret.findViewById(ResourceIds.etMaxZoom)

        btBrowse = ret.findViewById(ResourceIds.btBrowse)
        btBrowse.setOnClickListener { v -> openFolderBrowser(v) }

        btTest = ret.findViewById(ResourceIds.btTest)
        btTest.setOnClickListener { v -> onTestButtonClick(v) }
        // Disabled until a scan succeeds, which guarantees that cacheInfo is non-null when
        // addCacheLayerToPreview runs.
        btTest.isEnabled = false

        mapViewRoot = ret.findViewById(ResourceIds.mapViewRoot)
        mapPreviewFragment = childFragmentManager.findFragmentById(ResourceIds.mapPreviewFragment) as TileMapPreviewFragment

        return ret
    }

    private fun addCacheLayerToPreview() {
        val ctx = requireContext()
        val ci = cacheInfo!!

        val l = LocalCacheTileLayer()
        // Uses 256-pixel tiles and the name currently typed in the form, so an edited name shows
        // in the preview.
        l.applyConfig(ctx, TiledMapLayer.LayerConfig("", etName.text.toString().trim(), ci.folder.absolutePath, ci.extension, ci.minZoom, ci.maxZoom, 256, true, false), null)
        val ivc = TileMapPreviewFragment.InitConfig(l, ci.extentX, ci.extentY, ci.zoomLevel, tapZoomEnabled = true).apply { showScale = true }
        mapPreviewFragment.applyInitConfig(ctx, ivc)
        mapViewRoot.visibility = View.VISIBLE

        (activity as AddLocalCacheLayerFragmentActivity).enableExitConfirm()
    }

    /**
     * Started through the host activity, so the picked folder's result is delivered to that
     * activity with request code 1, not to this fragment.
     */
    private fun openFolderBrowser(v: View) {
        val intent = Intent(activity, FileBrowseActivity::class.java)
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(ResourceIdBlockE.pickFolderHint))
        intent.action = "de.miberen.tilemapview.util.PICK_FOLDER"
        activity?.startActivityForResult(intent, 1)

    }

    private fun onTestButtonClick(v: View) {
        addCacheLayerToPreview()
    }

    fun onFolderPicked(folder: Uri) {
        ScanCacheFolderTask(requireActivity()).execute(File(folder.path))
    }

    inner class ScanCacheFolderTask(ctx: FragmentActivity) : ActivityAsyncTask<File, Void, CacheFolderInfo?>(ctx, false, true) {
        /**
         * Stops the file walk as soon as one tile with a known image extension is seen:
         * isCancelled reports true once found is set.
         */
        private inner class CacheFileScanner constructor(private val cacheInfo: CacheFolderInfo) : FileCollector.BaseFileCollector<File>() {

            private var found = false

            override fun isCancelled(): Boolean {
                return found
            }

            override fun scanFile(file: File) {
                val ext = FileUtils.getExtension(file)

                if (ext == null || ext.isEmpty()) return

                var imageExt = ext.trim().toString()

                // An extension containing an underscore records "_" as the suffix and drops its
                // last character, so "png_" is checked as "png".
                if (imageExt.contains("_")) {
                    cacheInfo.suffix = "_"
                    imageExt = imageExt.substring(0, imageExt.length - 1)
                }

                if (IMAGE_EXTENSIONS.contains(imageExt)) {
                    cacheInfo.extension = ".$imageExt"
                    cacheFolder = file
                    found = true
                }
            }
        }

        private inner class NumericStringComparator : Comparator<String> {

            /**
             * Numeric order when both strings parse as integers, so "3" sorts before "10";
             * otherwise plain string order. Zoom folder names are at most two digits, so the
             * subtraction cannot overflow.
             */
            private fun compareNumeric(lhs: String, rhs: String): Int {
                return try {
                    lhs.toInt() - rhs.toInt()
                } catch (e: NumberFormatException) {
                    lhs.compareTo(rhs)
                }

            }

            override fun compare(lhs: String, rhs: String): Int {
                return compareNumeric(lhs, rhs)
            }
        }

        override fun doInBackground(vararg params: File): CacheFolderInfo? {
            val cacheFolder = params[0]
            val cacheInfo = CacheFolderInfo(cacheFolder)
            // Only names of one or two digits count as zoom folders, so "0" to "99" pass and
            // "zoom" or "123" are ignored.
            val numericPattern = Pattern.compile("[0-9]{1,2}")

            val zoomFolders = cacheFolder.list { dir, name ->
                val matcher = numericPattern.matcher(name)
                matcher.matches()
            }
            cacheInfo.valid = zoomFolders != null && zoomFolders.isNotEmpty()
            if (!cacheInfo.valid) return cacheInfo

            var min = Integer.MAX_VALUE
            var max = Integer.MIN_VALUE
            zoomFolders!!.forEach {
                val z = it.toInt()
                min = min(z, min)
                max = max(z, max)
            }

            // The zoom range is clamped to 0..21. For example, folders "3", "10" and "12" give
            // minZoom 3 and maxZoom 12.
            cacheInfo.minZoom = max(0, min)
            cacheInfo.maxZoom = min(21, max)

            val cacheFileScanner = CacheFileScanner(cacheInfo)
            // Sorting makes the scan start at the lowest zoom, so the tile found, and the
            // preview's start zoom, come from the smallest zoom folder that holds any image.
            zoomFolders.sortWith(NumericStringComparator())
            var requiredFolder: File? = null

            loop@ for (s in zoomFolders) {
                val zoomFolder = File(cacheFolder, s)
                FileUtils.collectFiles(zoomFolder, cacheFileScanner)

                if (cacheFileScanner.isCancelled()) {
                    requiredFolder = zoomFolder
                    break@loop
                }
            }

            // A folder with zoom folders but no image tile in any of them is reported as invalid.
            if (requiredFolder == null) {
                cacheInfo.valid = false
                return cacheInfo
            } else {
                if (this@LocalCacheFragment.cacheFolder != null) {
                    // zoom level and tile position come from the last three segments of the found tile's path
                    val test = this@LocalCacheFragment.cacheFolder!!.absolutePath.split(File.separator)
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()

                    // For a tile at .../12/2200/1343.png, the last segments give zoomLevel 12. The
                    // number 2200 is passed to computeExtentY, and 1343, cut at the extension, is
                    // passed to computeExtentX, both with tile size 256.
                    if (test.size > 2) {
                        val cnt = test.size
                        val last = test[cnt - 1]
                        val lastButOne = test[cnt - 2].toLong()
                        val ext = cacheInfo.extension!!
                        val extIdx = last.indexOf(ext)
                        val yLong = last.substring(0, extIdx).toLong()

                        cacheInfo.zoomLevel = test[cnt - 3].toInt()

                        val y = lastButOne
                        cacheInfo.extentY = tileIndexer.computeExtentY(y, cacheInfo.zoomLevel, 256)
                        val x = yLong
                        cacheInfo.extentX = tileIndexer.computeExtentX(x, cacheInfo.zoomLevel, 256)
                    }
                }
            }

            return cacheInfo
        }

        override fun onPostExecute(cacheInfo: CacheFolderInfo?) {
            super.onPostExecute(cacheInfo)

            // Stored even when the scan is invalid, so saveCacheLayer's null check only rejects
            // the case where no scan has run yet.
            this@LocalCacheFragment.cacheInfo = cacheInfo

            if (cacheInfo != null && cacheInfo.valid) {
                etPath.setText(cacheInfo.folder.absolutePath)
                etName.setText(cacheInfo.folder.name)
                etMinZoom.setText("${cacheInfo.minZoom}")
                etMaxZoom.setText("${cacheInfo.maxZoom}")
                btTest.isEnabled = true
            }

        }

    }

    /**
     * Builds the same layer as the preview, using the current name field and the scanned folder,
     * zoom range and extension.
     */
    fun saveCacheLayer() {
        if (cacheInfo == null) return

        val ctx = requireContext()
        val ci = cacheInfo!!

        val l = LocalCacheTileLayer()
        l.applyConfig(
                ctx,
                TiledMapLayer.LayerConfig(
                        "",
                        etName.text.toString().trim(),
                        ci.folder.absolutePath,
                        ci.extension,
                        ci.minZoom,
                        ci.maxZoom,
                        256,
                        true,
                        false),
                null)
        val lid = LayerDatabase.getInstance(ctx).insertLocalCache(ctx, l, ci.folder)

        // The success toast and closing the host activity happen only when the database returns a
        // layer id; otherwise the form stays open.
        if (lid != null) {
            Toast.makeText(activity, ResourceIdBlockE.cacheSaved, Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }

    companion object {
        /**
         * Lowercase extensions compared exactly, so a tile named with ".PNG" is not recognised.
         */
        private val IMAGE_EXTENSIONS = arrayOf("png", "jpg", "jpeg", "gif")
    }
}
