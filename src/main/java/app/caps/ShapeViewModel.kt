/*
 * Imports shapes from a user-picked file: importUri copies the Uri's content to a cache file,
 * posts it as a multipart form, and on HTTP 200 passes the response body to importZip. importZip
 * caches that body as a zip and parses each geojson entry into a GeometryCollection held in
 * shapeMap under a ShapeToImport key, then publishes the keys as Compose state. saveSelected
 * writes the collections for the keys left in shapeKeys, while selectShape builds a layer spec for
 * preview and showOnMap adds it as an overlay. Failures go through setError, which ends loading;
 * coroutines run on a main-dispatcher scope cancelled in onCleared.
 */
package app.caps

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import app.bulkdownload.ShapeStore
import app.overlay.MapStateHolder
import app.render.GeometryCollection
import track.GeoJsonLoader
import app.track.GeoJsonReader
import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.FileUtils
import app.util.optString
import com.miberen.mapapp.AngleMath
import com.miberen.mapapp.MapView
import com.miberen.mapapp.TimedTrackPoint
import layer.MapLayerSpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import res.CommonStrings
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ShapeViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Display name of the picked file, set by importUri; importZip uses it to relabel the shape
     * when exactly one was loaded.
     */
    private var inputName:String? = null
    /**
     * Starts true; set false only by a finished importZip or by setError.
     */
    val loading = mutableStateOf(true)
    val loadedShapes = mutableStateListOf<ShapeToImport>()
    /**
     * Filled with the same keys as loadedShapes, but saveSelected and updateHasShapes read only
     * this list, so it decides what gets saved.
     */
    val shapeKeys = mutableStateListOf<ShapeToImport>()
    val errorMessage = mutableStateOf<String?>(null)
    /**
     * Lookups go by ShapeToImport equality, so a second entry with an equal key replaces the
     * first.
     */
    private val shapeMap =  HashMap<ShapeToImport, GeometryCollection>()
    val folderName = mutableStateOf("")
    val hasShapes = mutableStateOf(false)
    val uploading = mutableStateOf(false)
    private val scope = CoroutineScope(Dispatchers.Main)

    val selectedKey = mutableStateOf<ShapeToImport?>(null)
    val selectedShape = mutableStateOf<GeometryCollection?>(null)
    val selectedInfo = mutableStateOf<MapLayerSpec?>(null)


    private fun importZip(
        context: Context,
        stream: InputStream
    ) {
        // Taken once, so every shape from one archive carries the same timestamp in its owner.
        val time = System.currentTimeMillis()
        scope.launch {
            try {
                // copy the received archive into a cache file
                val cachedZip = withContext(Dispatchers.IO) {
                    val file = File.createTempFile("import", ".zip", context.cacheDir)
                    stream.use { input ->
                        FileOutputStream(file).use { out -> input.copyTo(out) }
                    }
                    file
                }

                val names = ArrayList<ShapeToImport>()
                withContext(Dispatchers.IO) {
                    ZipInputStream(FileInputStream(cachedZip)).use { zis ->

                        var currentFolder: String? = null

                        // The sequence ends when nextEntry returns null at the end of the archive.
                        generateSequence { zis.nextEntry }
                            .forEach { entry ->

                                if (entry.isDirectory) {
                                    currentFolder = entry.name
                                    return@forEach
                                }

                                // Matches only a root entry named exactly meta.json; its
                                // folderName is later passed to the store when several shapes are
                                // saved.
                                if (entry.name == "meta.json") {
                                    val json = JSONObject(zis.readBytes().toString(Charsets.UTF_8))
                                    folderName.value = json.optString("folderName", "")
                                } else if (entry.name.endsWith("geojson")) {
                                    ErrorLog.logInfo("zip entry: ${entry.name}")
                                    val geoJsonReader = GeoJsonReader(context)
                                    // The whole entry is read into memory first; a null result
                                    // skips the entry without adding a key.
                                    val featureCollection = GeoJsonLoader.read(
                                        geoJsonReader,
                                        context,
                                        ByteArrayInputStream(zis.readBytes()),
                                        null
                                    )

                                    if (featureCollection != null) {

                                        val name = entryName(currentFolder, entry)
                                        val shape = ShapeToImport(name, featureCollection.getSummary(context))
                                        shapeMap[shape] = featureCollection
                                        // The owner's label starts as the entry name and may be
                                        // replaced below by inputName.
                                        featureCollection.owner = TimedTrackPoint(-1L, name, time)
                                        names.add(shape)
                                    }
                                    zis.closeEntry()
                                }
                            }
                    }
                }

                val shapes = shapeMap.values

                // shapeMap.values counts every collection held, so with one shape and a file named
                // "parks.zip" its label becomes "parks.zip".
                if (shapes.size == 1 && !inputName.isNullOrBlank()) {
                    shapes.firstOrNull()?.owner?.label = inputName!!
                }

                loadedShapes.addAll(names)
                shapeKeys.addAll(names)
                hasShapes.value = loadedShapes.isNotEmpty()
                loading.value = false
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
                setError(context, ErrorTextResolver.messageFor(e, context))
            } catch (e: OutOfMemoryError) {
                ErrorLog.logExceptionWithTag(e)
                setError(context, ErrorTextResolver.memoryErrorMessage(e, context))
            }
        }
    }

    /**
     * Example: prefix "roads/" and entry "roads/lakes.geojson" give "lakes.geojson", then dropping
     * the 8 characters of ".geojson" gives "lakes".
     */
    private fun entryName(folderPrefix: String?, entry: ZipEntry): String {

        var full = folderPrefix?.let { prefix ->
            entry.name.removePrefix(prefix)
        } ?: entry.name

        // remove geojson extension
        if (full.endsWith(".geojson"))
            full = full.substring(0, full.length - 8)

        return full
    }

    /**
     * Keeps only the last path segment, so "a/b.zip" becomes "b.zip"; an empty, "." or ".." name
     * falls back to "shapes.zip".
     */
    private fun cacheFileName(name: String): String {
        val base = File(name).name
        return if (base.isEmpty() || base == "." || base == "..") "shapes.zip" else base
    }

    private fun showHttpError(context: Context, response: Response) {
        // Reads as reason phrase then status code, for example "Not Found 404".
        setError(context, "${response.message} ${response.code}")
    }

    private fun setError(context: Context, text: String) {
        // the error first: a screen that sees loading end reads it (this runs on the upload's thread)
        errorMessage.value = text.ifBlank {
            context.getString(CommonStrings.generic_error)
        }
        loading.value = false
    }

    /**
     * Does nothing when no shape is selected; each call adds a new overlay.
     */
    fun showOnMap(ctx:Context, map: MapView) {
        val shape = selectedShape.value
        if (shape != null) {

            val overlay = MapStateHolder(ctx)
            overlay.setFeatures(shape)

            map.addOverlay(overlay)
        }
    }

    /**
     * Returns false at once when no key in shapeKeys maps to a collection; otherwise returns true
     * before the write finishes, and onSaved runs on the main thread after it. The folder name is
     * passed only when more than one shape is saved.
     */
    fun saveSelected(ctx:Context, onSaved: (() -> Unit)? = null):Boolean {
        val shapesToSave = shapeKeys.toList()
            .mapNotNull {
                shapeMap[it]
            }

        if (shapesToSave.isEmpty()) return false

        val store = ShapeStore.factory.getInstance(ctx)
        scope.launch {
            withContext(Dispatchers.IO) {
                store.importFeatureCollections(
                    ctx,
                    shapesToSave,
                    if (shapesToSave.size > 1) folderName.value else null
                )
            }
            onSaved?.invoke()
        }

        return true
    }

    fun importUri(ctx: Context, uri: Uri) {
        scope.launch {
            try {
                ErrorLog.logInfo("uri: $uri")

                // Falls back to "shapes.zip" when the provider gives no display name.
                inputName = FileUtils.getDisplayName(ctx, uri) ?: "shapes.zip"
                ErrorLog.logInfo("inputName: $inputName")

                // store to a file
                val tmpFile = File(ctx.cacheDir, cacheFileName(inputName!!))
                // FileOutputStream truncates any earlier cache file with the same name before
                // copying.
                withContext(Dispatchers.IO) {
                    FileOutputStream(tmpFile).use { out ->
                        ctx.contentResolver.openInputStream(uri)?.use { input ->
                            input.copyTo(out)
                        }
                    }
                }

                val media = "application/octet-stream".toMediaType()

                // A single form part named "file" carries the cached file under its cache name.
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file",
                        tmpFile.name,
                        RequestBody.create(media, tmpFile)
                    )
                    .build()

                // The upload address comes from AngleMath.decode with the key "unit" and is passed
                // through HostRedirect.rewrite before use.
                val url = AngleMath.decode("HRodBR1TWkEEFB4aWw8dGQEOHB1HFgEEWh0BFB4MBkEKGgAfEBwdJgYIBQsa", "unit")

                val request: Request = Request.Builder()
                    .url(app.util.HostRedirect.rewrite(url))
                    .post(body)
                    .build()

                // enqueue returns immediately, so the catch below covers only setup up to here;
                // errors in the callbacks reach setError from there.
                val call = OkHttpClient().newCall(request)

                // the response body is read as a zip archive of shapes
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        println("Upload failed: ${e.message}")
                        ErrorLog.logExceptionWithTag(e)
                        setError(ctx, ErrorTextResolver.messageFor(e, ctx))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        println("Response: ${response.code}")

                        // Only 200 counts as success; any other code, including other 2xx, takes
                        // the error path.
                        if (response.code == 200) {
                            response.body?.byteStream()?.let {
                                importZip(ctx, it)
                            }
                            // The response is not closed here, because importZip's stream.use
                            // closes the body stream once it is copied.
                            return
                        }

                        ErrorLog.logMessage(response.toString())
                        showHttpError(ctx, response)
                        response.close()
                    }
                })

            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
                setError(ctx, ErrorTextResolver.messageFor(e, ctx))
            }
        }
    }

    /**
     * selectedKey changes at once, while selectedShape and selectedInfo change only after the
     * layer is built on the Default dispatcher; a key missing from shapeMap keeps the previous
     * shape and info.
     */
    fun selectShape(ctx: Context, shape: ShapeToImport?) {
        selectedKey.value = shape
        if (shape != null) {
            val featureCollection = shapeMap[shape]
            if (featureCollection != null) {
                scope.launch {
                    val spec = withContext(Dispatchers.Default) {
                        ShapeStore.createLayer(ctx, featureCollection)
                    }
                    // The spec is made visible before it is published, so observers never get a
                    // hidden layer.
                    spec.setVisible(true)
                    selectedShape.value = featureCollection
                    selectedInfo.value = spec
                }
            }
        } else {
            selectedShape.value = null
            selectedInfo.value = null
        }
    }

    fun updateHasShapes() {
        // Unlike importZip, which reads loadedShapes, this reads shapeKeys, so it follows what is
        // left to save.
        hasShapes.value = shapeKeys.isNotEmpty()
    }

    override fun onCleared() {
        // Stops pending import, save and selection coroutines; an already enqueued OkHttp call is
        // not tied to this scope.
        scope.cancel()
        super.onCleared()
    }
}
