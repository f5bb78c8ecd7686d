/*
 * Exports waypoints, tracks, routes, shapes or measurements, chosen by exportType and selectedIds,
 * either as a saved file or through a share action. export picks the path from singleFile.
 * exportToAppStorage writes into a per-type app directory and, on Android Q and later, also copies
 * the file into the public Downloads collection, then shows a FileInfoDialog. exportWithPicker
 * writes into the shared directory, or builds text, and hands the result to a share action. Both
 * paths do the store work on Dispatchers.IO and return to the main thread to show the outcome or
 * an error toast.
 */
package app.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import app.bulkdownload.MeasurementStore
import app.bulkdownload.RouteDatabase
import app.bulkdownload.ShapeStore
import app.bulkdownload.TrackRepository
import app.bulkdownload.WaypointStore
import app.res.CommonStrings
import app.res.ids.ResourceIdSetH
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.SharedFiles
import app.util.WaypointShareLink
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.FileExportUtils
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ShapeStoreListener
import com.miberen.mapapp.StringHelper
import geo.Waypoint
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The IO blocks read format, selectedIds and pendingItems when they run, not when export is
 * called, so these settings decide the output only as they stand at that moment.
 */
class ExportViewModel : ViewModel() {

    /**
     * Defaults to GPX. TEXT and APPLINK are handled only in the waypoint share path; every other
     * format is passed to a store's export method.
     */
    var format: FileExportUtils.ExportFormat = FileExportUtils.ExportFormat.GPX

    /**
     * True sends export to exportToAppStorage and makes getExportLabel use export_title. False
     * sends it to the share path, uses share_title and adds TEXT to the waypoint formats.
     */
    var singleFile: Boolean = false

    // 0 = waypoints, 2 = tracks, 3 = routes, 10 = shapes, 11 = measurements
    var exportType: Int = 0

    /**
     * For non-waypoint types, null makes buildTitle return no_data and makes export produce
     * nothing. For waypoints, null is passed straight to loadWaypoints.
     */
    var selectedIds: LongArray? = null

    /**
     * When non-empty, this list is exported instead of the waypoints looked up by selectedIds.
     */
    val pendingItems = arrayListOf<Waypoint>()

    /**
     * Called only after withContext has returned, so the toast is shown from the main dispatcher.
     */
    private fun showError(ctx: Context, error: Exception) {
        val errorText = ErrorTextResolver.getErrorText(error, ctx)
        Toast.makeText(ctx, errorText, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns null without calling the exporter when selectedIds is null. The caller then shows
     * nothing, because no error was recorded.
     */
    private fun runPickerExport(exporter: ShapeStoreListener, ctx: Activity, sharedDir: File, baseName: String): File? {
        val ids = selectedIds ?: return null
        return exporter.export(ctx, format, sharedDir, baseName, ids)
    }

    /**
     * Type 0 maps to null because waypoints are exported through WaypointStore.exportTo with
     * loaded items rather than through this interface. Unknown types also give null.
     */
    private fun createExporter(ctx: Context, type: Int): ShapeStoreListener? = when (type) {
        2 -> TrackRepository.getOrCreate(ctx)
        3 -> RouteDatabase.getOrCreate(ctx)
        10 -> ShapeStore.getOrCreate(ctx)
        11 -> MeasurementStore.getOrCreate(ctx)
        else -> null
    }

    /**
     * Returns the pendingItems list itself when it has entries; otherwise the store is queried
     * with selectedIds, which may be null.
     */
    private fun loadItems(ctx: Context): List<Waypoint>? {
        return if (pendingItems.isNotEmpty()) pendingItems
        else WaypointStore.getOrCreate(ctx).loadWaypoints(selectedIds)
    }

    /**
     * Carries the outcome of an IO block back to the main thread. The caller checks uri first,
     * then file, then message, and shows error only when none of those is set.
     */
    private class ExportResult(var file: File? = null) {
        var uri: Uri? = null
        var message: String? = null
        var error: Exception? = null
    }

    /**
     * Builds a count label from a singular string, a plural string and the loaded list. It falls
     * back to no_data when selectedIds is null or the store returns null.
     */
    fun buildTitle(ctx: Context): String {
        return when (exportType) {
            2 -> {
                val selectedIds = this.selectedIds
                if (selectedIds != null) {
                    val tracks = TrackRepository.getOrCreate(ctx).getTracksByIds(selectedIds)
                    if (tracks != null) {
                        return FileExportUtils.buildCountLabel(
                            ctx.getString(CommonStrings.track),
                            ctx.getString(ResourceIdBlockE.tracks), tracks
                        )
                    }
                }
                ctx.getString(CommonStrings.no_data)
            }

            3 -> {
                val selectedIds = this.selectedIds
                if (selectedIds != null) {
                    val routes = RouteDatabase.getOrCreate(ctx).getRoutesByIdArray(selectedIds)
                    if (routes != null) {
                        return FileExportUtils.buildCountLabel(
                            ctx.getString(CommonStrings.route),
                            ctx.getString(ResourceIdBlockE.routes), routes
                        )
                    }
                }
                ctx.getString(CommonStrings.no_data)
            }

            10 -> {
                val selectedIds = this.selectedIds
                if (selectedIds != null) {
                    val shapes = ShapeStore.getOrCreate(ctx).getShapesByIds(selectedIds)
                    return FileExportUtils.buildCountLabel(
                        ctx.getString(ResourceIdBlockE.shape),
                        ctx.getString(ResourceIdSetH.shapes), shapes
                    )
                }
                ctx.getString(CommonStrings.no_data)
            }

            11 -> {
                val selectedIds = this.selectedIds
                if (selectedIds != null) {
                    // Only the first selected id is looked up, so the label is always built from a
                    // one-element list. The measurement string is passed as both the singular and
                    // the plural form.
                    val measurement =
                        MeasurementStore.getOrCreate(ctx).getMeasurement(selectedIds.first())
                    if (measurement != null) {
                        return FileExportUtils.buildCountLabel(
                            ctx.getString(ResourceIdBlockE.measurement), ctx.getString(ResourceIdBlockE.measurement),
                            listOf(measurement)
                        )
                    }
                }
                ctx.getString(CommonStrings.no_data)
            }

            0 -> {
                // The same lookup that export uses, so pendingItems also take priority in the
                // title.
                val items = this.loadItems(ctx)
                if (items == null) {
                    return ctx.getString(CommonStrings.no_data)
                }
                FileExportUtils.buildCountLabel(
                    ctx.getString(CommonStrings.waypoint),
                    ctx.getString(ResourceIdBlockE.waypoints), items
                )
            }

            else -> ctx.getString(CommonStrings.no_data)
        }
    }

    /**
     * Example: exportType 3 with singleFile true gives export_title formatted with the route
     * string. Types not listed use the generic items string.
     */
    fun getExportLabel(ctx: Context): String {
        val typeName = when (this.exportType) {
            2 -> ctx.getString(CommonStrings.track)
            3 -> ctx.getString(CommonStrings.route)
            10 -> ctx.getString(ResourceIdBlockE.shape)
            11 -> ctx.getString(ResourceIdBlockE.measurement)
            0 -> ctx.getString(CommonStrings.waypoint)
            else -> ctx.getString(ResourceIdBlockE.items)
        }
        return if (singleFile) {
            ctx.getString(ResourceIdBlockE.export_title, typeName)
        } else {
            ctx.getString(ResourceIdBlockE.share_title, typeName)
        }
    }

    /**
     * Example: waypoints with singleFile false give the store's default formats plus TEXT. The
     * defaults are copied into a new ArrayList so that adding TEXT leaves the returned default
     * list untouched. Unknown types give an empty list.
     */
    fun getAvailableFormats(): List<FileExportUtils.ExportFormat> {
        return when (exportType) {
            2, 3 -> {
                listOf(
                    FileExportUtils.ExportFormat.GPX,
                    FileExportUtils.ExportFormat.KML,
                    FileExportUtils.ExportFormat.KMZ
                )
            }
            10 -> {
                listOf(
                    FileExportUtils.ExportFormat.GEOJSON,
                    FileExportUtils.ExportFormat.KML
                )
            }
            11 -> listOf(FileExportUtils.ExportFormat.KML)
            0 -> {
                if (singleFile) {
                    WaypointStore.getDefaultFormats()
                } else {
                    ArrayList(WaypointStore.getDefaultFormats()).apply {
                        add(FileExportUtils.ExportFormat.TEXT)
                    }
                }
            }

            else -> emptyList()
        }
    }

    /**
     * MediaStore.Downloads exists from API 29, and both callers check SDK_INT against Q first. The
     * method inserts a row under Downloads/<app name>, copies the whole file's bytes into it and
     * returns the new Uri. It returns null, writing nothing, when the insert fails.
     */
    private fun insertIntoDownloads(ctx: Context, file: File): Uri? {
        val collectionUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relPath = Environment.DIRECTORY_DOWNLOADS + "/" + ctx.getString(ResourceIdSetH.app_name)
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.RELATIVE_PATH, relPath)
            // A pending entry stays hidden from other apps until IS_PENDING is set back to 0 after
            // the bytes are written.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val cr = ctx.contentResolver
        val uri = cr.insert(collectionUri, values)
        if (null != uri) {
            cr.openFileDescriptor(uri, "w").use { pfd ->
                ParcelFileDescriptor.AutoCloseOutputStream(pfd).write(file.readBytes())
            }
            // The values are cleared so the update changes only IS_PENDING and does not resend the
            // name and path.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            cr.update(uri, values, null, null)
        }
        return uri
    }

    private fun exportToAppStorage(activity: FragmentActivity, baseName: String) {
        val ctx = activity.applicationContext
        // Measurements (11) fall into the else branch and are written to the waypoints directory
        // along with waypoints.
        val destDir = when (exportType) {
            2 -> AppUtils.getTracksDir(ctx)
            3 -> AppUtils.getRoutesDir(ctx)
            10 -> AppUtils.getShapesDir(ctx)
            else -> AppUtils.getWaypointsDir(ctx)
        }
        // Only the withContext block runs on IO; the dialog and toast code after it runs on the
        // main dispatcher.
        val mainScope = CoroutineScope(Dispatchers.Main)
        mainScope.launch {
            val result = withContext(Dispatchers.IO) {
                val result = ExportResult()
                if (exportType == 0) {
                    val items = loadItems(ctx)
                    // Null or empty items leave the result empty, so no dialog and no toast
                    // appear.
                    if (!items.isNullOrEmpty()) {
                        try {
                            val store = WaypointStore.getOrCreate(ctx)
                            val file = store.exportTo(ctx, format, destDir, baseName, items)
                            // Below Q, result.uri stays null, and the dialog later receives a file
                            // Uri for the app-storage copy instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                result.uri = insertIntoDownloads(ctx, file)
                            }
                            result.file = file
                        } catch (e: Exception) {
                            ErrorLog.logExceptionWithTag(e)
                            result.error = e
                        }
                    }
                } else {
                    val store = createExporter(ctx, exportType)
                    if (null != store) {
                        try {
                            val selectedIds = this@ExportViewModel.selectedIds
                            if (null != selectedIds) {
                                val file = store.export(ctx, format, destDir, baseName, selectedIds)
                                // A null file from the store also leaves the result empty, with
                                // nothing shown.
                                if (null != file) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        result.uri = insertIntoDownloads(ctx, file)
                                    }
                                    result.file = file
                                }
                            }
                        } catch (e: Exception) {
                            ErrorLog.logExceptionWithTag(e)
                            result.error = e
                        }
                    }
                }
                result
            }

            val uri = result.uri
            val file = result.file
            val error = result.error
            // A Downloads content Uri takes precedence: the dialog gets it under "furi" and the
            // app-storage path under "cPath". With only a file, "furi" holds Uri.fromFile and
            // "cPath" is absent.
            if (null != uri) {
                val dlg = FileInfoDialog()
                val args = Bundle()
                args.putParcelable("furi", uri)
                if (file != null) {
                    args.putString("cPath", file.absolutePath)
                }
                dlg.arguments = args
                DialogHelper.show(activity, dlg)
            } else if (null != file) {
                val dlg = FileInfoDialog()
                val args = Bundle()
                args.putParcelable("furi", Uri.fromFile(file))
                dlg.arguments = args
                DialogHelper.show(activity, dlg)
            } else if (null != error) {
                showError(ctx, error)
            }
        }
    }

    /**
     * Writes into the SharedFiles shared directory and opens a share action for the file. For
     * waypoints in TEXT or APPLINK format, it shares a string instead.
     */
    private fun exportWithPicker(activity: Activity, baseName: String) {
        val ctx = activity
        val sharedDir = SharedFiles.getSharedDir(ctx)
        val mainScope = CoroutineScope(Dispatchers.Main)

        if (exportType == 0) {
            mainScope.launch {
                val result = withContext(Dispatchers.IO) {
                    val result = ExportResult()
                    try {
                        val items = loadItems(ctx)
                        if (!items.isNullOrEmpty()) {
                            val store = WaypointStore.getOrCreate(ctx)
                            // TEXT and APPLINK set only message and create no file. Every other
                            // format writes a file through exportTo.
                            when (format) {
                                FileExportUtils.ExportFormat.TEXT -> {
                                    result.message = WaypointStore.shareText(ctx, items)
                                }
                                FileExportUtils.ExportFormat.APPLINK -> {
                                    result.message = WaypointShareLink().buildShareUrl(items)
                                }
                                else -> {
                                    result.file = store.exportTo(ctx, format, sharedDir, baseName, items)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        ErrorLog.logExceptionWithTag(e)
                        result.error = e
                    }
                    result
                }
                val file = result.file
                val text = result.message
                val error = result.error
                if (null != file) {
                    val path = file.name
                    // The share name is the trimmed file name, or the waypoint string when the
                    // name is blank.
                    val name = if (path.isNotBlank()) path.trim() else ctx.getString(CommonStrings.waypoint)
                    SharedFiles.shareFile(ctx, file, null, name)
                } else if (text != null) {
                    val appName = ctx.getString(ResourceIdSetH.app_name)
                    // The share title has the form "<app name>: " followed by the text_format
                    // string with its suffix.
                    val title = StringHelper.concat(
                        appName, ": ",
                        StringHelper.getStringWithSuffix(ctx, ResourceIdBlockE.text_format)
                    )
                    FileExportUtils.shareText(ctx, "", title, text)
                } else if (null != error) {
                    showError(ctx, error)
                }
            }
        } else {
            // If createExporter returns null, no coroutine is launched and the user gets no
            // feedback.
            val store = createExporter(ctx, exportType)
            if (null != store) {
                mainScope.launch {
                    // The IO lambda sets this variable; it is read only after withContext returns,
                    // so the write always comes before the read.
                    var error: Exception? = null
                    val file = withContext(Dispatchers.IO) {
                        try {
                            runPickerExport(store, ctx, sharedDir, baseName)
                        } catch (e: Exception) {
                            ErrorLog.logExceptionWithTag(e)
                            error = e
                            null
                        }
                    }
                    if (null != file) {
                        val path = file.name
                        // Blank file names fall back to the type-specific label, for example the
                        // share_title text for routes.
                        val name = if (path.isNotBlank()) path.trim() else getExportLabel(ctx)
                        SharedFiles.shareFile(ctx, file, null, name)
                    } else {
                        error?.let { showError(ctx, it) }
                    }
                }
            }
        }
    }

    /**
     * Returns at once; the dialog, share action or toast appears later from the launched
     * coroutine.
     */
    fun export(activity: FragmentActivity, baseName: String) {
        if (singleFile) {
            exportToAppStorage(activity, baseName)
        } else {
            exportWithPicker(activity, baseName)
        }
    }
}
