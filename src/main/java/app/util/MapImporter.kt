/*
 * Starts and completes the import of a map file as a user layer, with the request code carrying
 * the format through every step. On Android Q and later most formats are handed to the map
 * assistant activity as a MapFormat code. On older versions the storage read permission is checked
 * or requested first. The file picker is then built from a title, a start folder and the
 * extensions of the format's layer class. The picked file comes back through onActivityResult and
 * goes on to an add-layer activity with its path and layer class name, and its folder is saved for
 * the next pick.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.res.ids.MapFormatStrings
import appres.CommonStrings
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.AddOfflineArchiveMapActivity
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.UserAddedLayer
import com.miberen.mapapp.wizard.AddMapAssistantActivity
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Locale

object MapImporter {

    /**
     * Each code is the value sent to the map assistant as the "pickMap" extra, and fromCode maps
     * it back.
     */
    enum class MapFormat(private val code: Int) {
        OZI(0x01),
        MAPSFORGE(0x02),
        MBTILES(0x03),
        GARMIN(0x04),
        GEOPDF(0x05),
        GTIFF(0x06),
        KMZ(0x07),
        GDAL_GENERIC(0x7B),
        UNKNOWN(-0x01);

        fun getCode(): Int {
            return code
        }

        /**
         * Compares codes rather than instances; UNKNOWN falls through to the generic
         * unknown-format string.
         */
        fun getLabel(ctx: Context): String {
            return if (this.code == OZI.code) {
                    ctx.getString(MapFormatStrings.ozi)
                } else if (this.code == MAPSFORGE.code) {
                    ctx.getString(MapFormatStrings.mapsforge)
                } else if (this.code == MBTILES.code) {
                    ctx.getString(MapFormatStrings.mbtiles)
                } else if (this.code == GARMIN.code) {
                    ctx.getString(MapFormatStrings.garmin)
                } else if (this.code == GEOPDF.code) {
                    ctx.getString(MapFormatStrings.geopdf)
                } else if (this.code == GTIFF.code) {
                    ctx.getString(MapFormatStrings.geotiff)
                } else if (this.code == KMZ.code) {
                    ctx.getString(MapFormatStrings.kmz)
                }else if (this.code == GDAL_GENERIC.code) {
                    ctx.getString(MapFormatStrings.gdalGeneric)
                } else ctx.getString(CommonStrings.unknownMapFormat)
            }

        companion object {
            /**
             * Any code not listed returns UNKNOWN, so -1 reaches UNKNOWN by fallthrough, not by a
             * match; e.g. 0x7B gives GDAL_GENERIC and 0x08 gives UNKNOWN.
             */
            fun fromCode(code: Int): MapFormat {
                if (code == OZI.getCode()) {
                    return OZI
                }
                if (code == MAPSFORGE.getCode()) {
                    return MAPSFORGE
                }
                if (code == MBTILES.getCode()) {
                    return MBTILES
                }
                if (code == GARMIN.getCode()) {
                    return GARMIN
                }
                if (code == GEOPDF.getCode()) {
                    return GEOPDF
                }
                if (code == GTIFF.getCode()) {
                    return GTIFF
                }
                if (code == KMZ.getCode()) {
                    return KMZ
                }

                if (code == GDAL_GENERIC.getCode()) {
                    return GDAL_GENERIC
                }

                return UNKNOWN
            }
        }
    }

    private val importTask = FilePicker()
    private val mapExtensions = arrayOf("map", "ozf2")

    /**
     * An explicit folder wins; otherwise the folder saved by openImportActivity under
     * "last_import_dir" is used, and only when none was saved the public Downloads folder; the
     * saved path is not checked for existence.
     */
    private fun resolveImportDir(activity: Activity, input: File?): File {
        return if (input == null) {
            val storedPath = activity.getPreferences(Context.MODE_PRIVATE)
                .getString("last_import_dir", null)
            if (storedPath != null) {
                File(storedPath)
            } else {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            }
        } else {
            input
        }
    }

    /**
     * Codes 4716, 4717 and 4718 have no own title and get the generic raster title.
     */
    private fun titleForRequest(requestCode: Int): String {
        return when (requestCode) {
            4700 -> "Pick OZI Map file (.map)"
            4712 -> "Pick a Mapsforge vector map file"
            4711 -> "Pick a raster file"
            4715 -> "Pick a Garmin file"
            else -> "Pick a raster file"
        }
    }

    /**
     * Code 4711 returns null so the generic raster picker shows every file. For other codes the
     * layer is instantiated only to read its extensions; a failed lookup, instantiation or cast to
     * UserAddedLayer is logged and also yields null, which leaves the picker unfiltered.
     */
    private fun getUserLayerExtensions(context: Context, requestCode: Int): Array<String>? {
        if (requestCode == 4711) return null
        return resolveLayerClass(context, requestCode)?.let { layerClass ->
            try {
                MapSettings.getSpecifics(context).instantiateLayer(layerClass).let { layer ->
                    val userAddedLayer = layer as UserAddedLayer
                    userAddedLayer.fileExtensions
                }
            } catch (e: Exception) {
                ErrorLog.logException(e)
                null
            }
        }
    }

    private fun buildRequest(activity: Activity, requestCode: Int, dir: File?): FilePicker.PickOptions {
        return FilePicker.PickOptions().apply {
            title = titleForRequest(requestCode)

            val dir2 = resolveImportDir(activity, dir)

            startPath = dir2.absolutePath

            // Extensions and the hint text are set together, so the hint always lists exactly the
            // filter in use.
            getUserLayerExtensions(activity, requestCode)?.let { extensions ->
                this.extensions = extensions
                hintText = TextUtils2.joinWith(extensions)
            }
        }
    }

    /**
     * Codes without their own branch, such as 4714, fall back to the same class as 4711.
     */
    private fun resolveLayerClass(context: Context, requestCode: Int): Class<*>? {
        val provider = MapSettings.getSpecifics(context)
        return when (requestCode) {
            4717 -> provider.findLayerClass("tc.geopdf")
            4712 -> provider.findLayerClass("tc.mpsfrg")
            4716 -> provider.findLayerClass("tc.mbtiles")
            4715 -> provider.findLayerClass("tc.grmn")
            4700 -> provider.findLayerClass("tc.ozi")
            4718 -> provider.findLayerClass("tc.geotiff")
            4711 -> provider.findLayerClass("tc.gdl")
            else -> provider.findLayerClass("tc.gdl")
        }
    }

    /**
     * A null result or a result without a file is treated as a cancelled pick and does nothing.
     */
    private fun handlePickResult(activity: FragmentActivity, requestCode: Int, result: FilePicker.PickResult?) {
        val pickedFile = result?.file
        if (pickedFile != null) {
            openImportActivity(activity, pickedFile, requestCode)
        }
    }

    private fun openImportActivity(activity: FragmentActivity, file: File, requestCode: Int) {
        // Saved before the activity starts so the next legacy pick opens in this folder; a file
        // without a parent stores null, which resolveImportDir treats as nothing saved.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("last_import_dir", file.parent).apply()

        // Only MBTILES (4716) goes to the offline-archive screen; every other code, including
        // unknown ones, goes to the rendered-map screen.
        val cls = if (requestCode == 4716) {
            AddOfflineArchiveMapActivity::class.java
        } else {
            AddLocalRenderedMapActivity::class.java
        }
        val i = Intent(activity, cls)
        // The class name extra is omitted when no layer class is found, while the path is always
        // sent.
        resolveLayerClass(activity, requestCode)?.let { i.putExtra("tc_classname", it.name) }
        i.putExtra("fpath", file.absolutePath)
        activity.startActivity(i)
    }

    /** The request code under which files of [format] are imported. */
    private fun requestCodeFor(format: MapFormat): Int = when (format) {
        // KMZ, GDAL_GENERIC and UNKNOWN all fall to 4711, which then resolves to the generic layer
        // class and the rendered-map screen.
        MapFormat.OZI -> 4700
        MapFormat.MAPSFORGE -> 4712
        MapFormat.MBTILES -> 4716
        MapFormat.GARMIN -> 4715
        MapFormat.GEOPDF -> 4717
        MapFormat.GTIFF -> 4718
        else -> 4711
    }

    /** Opens the screen that adds the map [file] of [format] as a layer (used by the map assistant). */
    fun openImportActivity(activity: FragmentActivity, file: File, format: MapFormat) {
        // Goes through the same private path as picker results, so the folder is remembered here
        // as well.
        openImportActivity(activity, file, requestCodeFor(format))
    }

    private fun openMapAssistant(activity: FragmentActivity, mapFormat: MapFormat) {
        val intent = Intent(activity, AddMapAssistantActivity::class.java)
        // Only the format code is passed; choosing the file is left to the assistant.
        intent.putExtra("pickMap", mapFormat.getCode())
        activity.startActivity(intent)
    }

    private fun startGdalGenericPick(activity: FragmentActivity) {
        startPick(activity, MapFormat.GDAL_GENERIC, 4711)
    }

    private fun importWithPermission(activity: Activity, requestCode: Int, dir: File?) {
        try {
            // With the permission granted, the picker opens at once with its browser shown.
            // Without it, permission is requested under the same request code so
            // onRequestPermissionsResult can restart this pick. Any exception is logged and
            // swallowed, leaving no visible change.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val mapFilesDir = AppUtils.getMapFilesDir(activity)
                importTask.pickFile(
                    activity,
                    requestCode,
                    buildRequest(activity, requestCode, dir).apply { showBrowser = true },
                    mapFilesDir
                )
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    requestCode
                )
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
    }

    private fun startPick(activity: FragmentActivity, mapFormat: MapFormat, requestCode: Int) {
        // From Android Q the assistant is used and no storage permission is requested; older
        // versions start in the last import folder because no folder is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openMapAssistant(activity, mapFormat)
        } else {
            importWithPermission(activity, requestCode, null)
        }
    }

    private fun startGeopdfPick(activity: FragmentActivity) {
        startPick(activity, MapFormat.GEOPDF, 4717)
    }

    private fun startGeotiffPick(activity: FragmentActivity) {
        startPick(activity, MapFormat.GTIFF, 4718)
    }

    private fun startMbtilesPick(activity: FragmentActivity) {
        startPick(activity, MapFormat.MBTILES, 4716)
    }

    private fun startMapsforgePick(activity: FragmentActivity, useDefaultDir: Boolean = false) {
        // useDefaultDir forces the legacy picker even on Q and later, starting in the Mapsforge
        // map folder; codes 4714 and a granted 4712 permission take this path.
        if (!useDefaultDir && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openMapAssistant(activity, MapFormat.MAPSFORGE)
        } else {
            importWithPermission(activity, 4712, BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(activity))
        }
    }

    private fun startOziPick(activity: FragmentActivity) {
        startPick(activity, MapFormat.OZI, 4700)
    }

    /**
     * Detect the [MapFormat] by looking at the file name extension and,
     * for .map files, at the first line of the file.
     *
     * @param ctx A [Context] used to access the file.
     * @param uri The file [Uri]
     * @return the [MapFormat] or [MapFormat.UNKNOWN]
     */
    fun detectMapFormat(ctx: Context, uri: Uri): MapFormat {
        // The extension is lowercased with Locale.ROOT, so "TIF" matches but "tiff" does not and
        // yields UNKNOWN. GARMIN is never returned here. A missing display name or extension also
        // ends in UNKNOWN.
        FileUtils.getDisplayName(ctx, uri)?.let { filename ->
            FileUtils.getExtension(filename)?.lowercase(Locale.ROOT)?.let { ext ->
                if ("mbtiles" == ext) {
                    return MapFormat.MBTILES
                } else if ("pdf" == ext) {
                    return MapFormat.GEOPDF
                } else if ("tif" == ext) {
                    return MapFormat.GTIFF
                } else if ("kmz" == ext) {
                    return MapFormat.KMZ
                } else if (ext == "map") {
                    val stream = ctx.contentResolver.openInputStream(uri) ?: return MapFormat.UNKNOWN
                    // The whole file is read before the first line is tested. A first line
                    // starting with "oziexplorer" in any case means OZI, any other first line
                    // means MAPSFORGE, and an empty file skips the loop and reaches UNKNOWN. use
                    // closes the reader and the stream under it.
                    BufferedReader(InputStreamReader(stream)).use {
                        it.readLines().forEachIndexed { index, line ->
                            ErrorLog.logInfo("index: $index, line: $line")
                            if (index == 0) {
                                return if (line.startsWith("oziexplorer", true)) MapFormat.OZI else MapFormat.MAPSFORGE
                            }
                        }
                    }
                } else if (mapExtensions.contains(ext)) {
                    // known map file extension, the format is still reported as unknown
                    MapFormat.Companion
                }
            }
        }
        return MapFormat.UNKNOWN
    }

    /**
     * Find the layer class depending on the format.
     *
     * @return the layer class
     */
    fun layerClassFor(ctx: Context, mapFormat: MapFormat): Class<*>? {
        // KMZ and UNKNOWN share the generic class with GDAL_GENERIC.
        val provider = MapSettings.getSpecifics(ctx)
        return when (mapFormat) {
            MapFormat.MBTILES -> provider.findLayerClass("tc.mbtiles")
            MapFormat.GEOPDF -> provider.findLayerClass("tc.geopdf")
            MapFormat.GTIFF -> provider.findLayerClass("tc.geotiff")
            MapFormat.GARMIN -> provider.findLayerClass("tc.grmn")
            MapFormat.OZI -> provider.findLayerClass("tc.ozi")
            MapFormat.MAPSFORGE -> provider.findLayerClass("tc.mpsfrg")
            MapFormat.GDAL_GENERIC -> provider.findLayerClass("tc.gdl")
            else -> provider.findLayerClass("tc.gdl")
        }
    }

    /**
     * Method that should get called from the [android.app.Activity.onActivityResult] to handle
     * the [Intent]s coming back from the file picking.
     *
     * @param requestCode request code of the file pick
     * @return true if the result belongs to one of the map file picks
     */
    fun onActivityResult(ctx: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Cancelled or failed picks return false even for this object's codes.
        if (resultCode != Activity.RESULT_OK) return false

        // only the request codes of the map file picks are handled
        if (requestCode != 4700 &&
            requestCode != 4712 &&
            requestCode != 4711 &&
            requestCode != 4717 &&
            requestCode != 4716 &&
            requestCode != 4718 &&
            requestCode != 4715
        ) return false

        // The callback keeps the original request code, so the result reaches the layer class and
        // screen of the format that started the pick.
        importTask.onActivityResult(
            ctx,
            requestCode,
            resultCode,
            data
        ) { r: FilePicker.PickResult? -> handlePickResult(ctx, requestCode, r) }

        return true
    }

    fun onRequestPermissionsResult(
        act: FragmentActivity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result array, as from an interrupted request, is ignored; only the first entry
        // is checked because a single permission is requested.
        if (grantResults.isEmpty()) return

        if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                // 4712 resumes with useDefaultDir so the legacy picker opens in the Mapsforge
                // folder instead of switching to the assistant.
                4712 -> startMapsforgePick(act, true)
                4700 -> startOziPick(act)
                4711 -> startGdalGenericPick(act)
                4717 -> startGeopdfPick(act)
                4718 -> startGeotiffPick(act)
                else -> startPickFor(act, requestCode)
            }
        }
    }

    /**
     * Public entry point keyed by request code. 4714 is a Mapsforge pick in its default folder.
     * Unlisted codes such as 4715 always use the permission-checked picker, with no assistant
     * branch on newer Android versions.
     */
    fun startPickFor(activity: FragmentActivity, layerClassIdx: Int) {
        when (layerClassIdx) {
            4712 -> startMapsforgePick(activity)
            4714 -> startMapsforgePick(activity, true)
            4700 -> startOziPick(activity)
            4711 -> startGdalGenericPick(activity)
            4716 -> startMbtilesPick(activity)
            4717 -> startGeopdfPick(activity)
            4718 -> startGeotiffPick(activity)
            else -> importWithPermission(activity, layerClassIdx, null)
        }
    }
}
