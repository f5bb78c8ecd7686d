/*
 * Renders a 168×168 circular thumbnail of a tiled map layer at a given point and zoom. It lets the
 * user save that thumbnail as a PNG, or share a zip of all saved layer icons. saveIcon passes the
 * prefix "layer_icon_" to getTempFile, which is the same prefix ExportLayerIconsTask matches in
 * the cache directory. The export runs in an AsyncTask: doInBackground writes the icon entries
 * plus a "layers.txt" listing, and onPostExecute shares the file or shows an error toast.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository
import app.thumbs.ThumbRenderer
import app.util.ErrorLog
import app.util.FileLoader
import app.util.SharedFiles
import app.util.writeTextEntry
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import geo.GeoPoint
import res.CommonStrings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LayerIconDialog : DialogFragment() {

    private var layerParams: GeoPoint? = null
    private var zoom: Int = 0
    private var tileCacheId: Long = -1L

    /**
     * True only when a "cp" parcel is present and neither zoom nor "tc_id" is -1; otherwise no
     * thumbnail is drawn.
     */
    private var hasLayer = false
    /**
     * Stays null when there is no layer, and saveIcon then does nothing.
     */
    private var iconBitmap: Bitmap? = null

    private fun saveIcon(ctx: Context, v: View) {
        val b = iconBitmap ?: return

        val f = FileLoader.getTempFile(ctx, "layer_icon_", tileCacheId.toString())
        FileOutputStream(f).use { fos ->
            b.compress(Bitmap.CompressFormat.PNG, 100, fos)
        }

        // Shows the written file's path, then closes the dialog.
        Toast.makeText(ctx, f.absolutePath, Toast.LENGTH_LONG).show()
        dialog?.dismiss()
    }

    private fun exportLayerIcons(ctx: Context, v: View) {
        // Starts a new task on each click; the dialog does not wait for it to finish.
        ExportLayerIconsTask(ctx).execute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            layerParams = args.getParcelable("cp")
            zoom = args.getInt("zoom")
            tileCacheId = args.getLong("tc_id")
            hasLayer = !(layerParams == null || zoom == -1 || tileCacheId == -1L)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(ResourceIdBlockA.layerIconLayout, container, false)

        val iv = v.findViewById<ImageView>(ResourceIds.iconImage)

        val ctx = requireContext()

        if (hasLayer) {
            val db = LayerDatabase.getInstance(ctx)
            val tl = db.getTiledMapLayer(ctx, LayerRepository.LayerId(tileCacheId))
            val renderer = ThumbRenderer(ctx, 168, 168, ThumbRenderer.IconShape.Circular)

            // Drawing happens synchronously while the view is created.
            iconBitmap = renderer.drawMap(tl!!, layerParams!!, zoom)

            iv.setImageBitmap(iconBitmap)
        }

        v.findViewById<Button>(ResourceIds.saveIconButton).setOnClickListener { saveIcon(ctx, it) }

        v.findViewById<Button>(ResourceIds.exportIconsButton).setOnClickListener { exportLayerIcons(ctx, it) }

        return v
    }

    private class ExportLayerIconsTask(private val ctx: Context) : AsyncTask<Void, Void, File?>() {

        /**
         * Set by doInBackground on failure, and read by showArchiveResult to choose the toast
         * text.
         */
        private var error: Exception? = null

        /**
         * Errors are logged and swallowed, so a failure while listing or copying icons still
         * leaves "layers.txt" to be written.
         */
        private fun addLayerIconsToZip(zos: ZipOutputStream) {

            val iconFiles = try {
                FileLoader.getCacheDir(ctx).listFiles { _, name ->
                    isLayerIconFile(name)
                }
            } catch (ex: Exception) {
                ErrorLog.logException(ex)
                return
            }

            try {
                for (iconFile in iconFiles) {
                    val fis = FileInputStream(iconFile)
                    // Each icon becomes one entry named after its file; the input stream is closed
                    // by use before the entry is closed.
                    val ze = ZipEntry(iconFile.name)

                    zos.putNextEntry(ze)

                    fis.use {
                        it.copyTo(zos)
                    }

                    zos.closeEntry()
                }
            } catch (ex: Exception) {
                ErrorLog.logException(ex)
            }

        }

        private fun isLayerIconFile(name: String): Boolean {
            return name.startsWith("layer_icon_")
        }

        override fun doInBackground(vararg params: Void?): File? {
            // Uses a fixed name, so FileOutputStream replaces any earlier archive.
            val f = File(SharedFiles.getSharedDir(ctx), "layericons.zip")

            var zos: ZipOutputStream? = null

            try {

                zos = ZipOutputStream(FileOutputStream(f)).apply {
                    setLevel(ZipOutputStream.STORED)
                }

                addLayerIconsToZip(zos)

                val db = LayerDatabase.getInstance(ctx)
                val layers = LayerRepository.queryAllLayers(db)

                val sb = StringBuilder()

                // One line per layer, as id, a tab, then label.
                for (layer in layers) {
                    sb.append("${layer.id}\t${layer.label}\n")
                }

                zos.writeTextEntry("layers.txt", sb.toString())

                return f
            } catch (ex: Exception) {
                error = ex
                ErrorLog.logException(ex)
            } finally {
                try {
                    zos?.close()
                } catch (ex: IOException) {
                    ErrorLog.logException(ex)
                }
            }

            return null
        }

        private fun showArchiveResult(f: File?) {
            if (f != null) {
                SharedFiles.shareFile(ctx, f, null, "Layer Icons")
            } else {
                // Falls back to the generic error string when there is no exception message.
                Toast.makeText(ctx, error?.message ?: ctx.getString(CommonStrings.errorMessage), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onPostExecute(result: File?) {
            showArchiveResult(result)
        }
    }
}
