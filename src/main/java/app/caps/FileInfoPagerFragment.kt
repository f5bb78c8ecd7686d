/*
 * Inspects a tile-set file given by path over two pager pages: the first shows its metadata, the
 * second previews it on a map and saves it as a layer. The outer fragment reads the path from its
 * arguments into the companion's file. Page 0 parses metadata off the main thread, fills its text
 * views, and on acceptance copies the metadata into selectedSource. Page 1 reads file and
 * selectedSource to build its preview and, when accepted, stores a layer record and hands it to
 * the map activity, so page 0 must be accepted before page 1 can preview or save anything.
 */
package app.caps

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.bulkdownload.LayerDatabase
import app.mbtiles.TileSetMetadata
import app.util.UnitFormatter
import app.util.logException
import com.miberen.mapapp.BaseTileLayer
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.ErrorHandler
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TileMapPreviewFragment
import geo.BoundingBox
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pager fragment to display informations on a [file].
 */
class FileInfoPagerFragment : BaseInfoFragment<FileInfoPagerFragment.InfoPagerAdapter>() {

    /**
     * Both pages read these properties, and companion state outlives any single fragment instance;
     * file's setter is private, so it is assigned only inside this class.
     */
    companion object {
        /**
         * The file to display informations about.
         */
        var file: File? = null
            private set

        /**
         * The metadata of [file], set once the info page has been accepted.
         */
        var selectedSource: TileSetMetadata? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the "fPath" argument is absent, file keeps whatever value an earlier instance left in
        // the companion.
        arguments?.getString("fPath")?.let { file = File(it) }
    }

    override fun createAdapter(fragment: Fragment): InfoPagerAdapter {
        return InfoPagerAdapter(fragment)
    }

    /**
     * The pager has no layer record of its own, so the base class is given null.
     */
    override fun layerRecord(): LayerDatabase.LayerRecord? {
        return null
    }

    /**
     * Pager-adapter for the info-pages
     */
    class InfoPagerAdapter(fragment: Fragment) : PagerAdapterBase(fragment) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            // Position 1 is the preview and any other position is the info page; registering each
            // page lets the base class reach it later.
            return (if (position == 1) TilePreviewFragment() else FileInfoFragment()).apply {
                registerFragment(position, this)
            }
        }
    }

    /**
     * The 'main'-fragment to display file-informations.
     */
    class FileInfoFragment : BaseCapsFragment() {

        /**
         * Set by showError and cleared once metadata loads; loadPage treats it as an
         * already-reported failure that lets the pager finish.
         */
        private var hasError = false

        private lateinit var tvFilePath: TextView
        private lateinit var tvFileSize: TextView
        private lateinit var tvMetaName: TextView
        private lateinit var tvMetaType: TextView
        private lateinit var tvMetaDesc: TextView
        private lateinit var tvMetaVersion: TextView
        private lateinit var tvMetaFormat: TextView
        private lateinit var tvMetaZoom: TextView
        private lateinit var tvTileSize: TextView
        private lateinit var tvMetaBounds: TextView
        private lateinit var tvMetaBBox: TextView
        private lateinit var tvError: TextView

        private lateinit var errorContainer: View

        private lateinit var coordStringProvider: CoordProvider

        private var metadata: TileSetMetadata? = null

        private fun showError(msg: String) {
            tvError.text = msg
            errorContainer.visibility = View.VISIBLE
            hasError = true
        }

        private fun showException(exception: Throwable) {
            showError(exception.localizedMessage ?: exception.message ?: getString(R.string.error_occurred))
        }

        /**
         * Worked case: with metadata null, the first call shows an error, sets hasError and
         * reports failure; a second call hits the hasError branch and reports success with
         * isFinished, ending the pager.
         */
        override fun loadPage(cb: (PageResult) -> Unit) {
            when {
                hasError -> cb(PageResult(true, isFinished = true))
                file == null || metadata == null -> {
                    showError(getString(R.string.error_occurred))
                    cb(PageResult(false))
                }
                // The comparison ignores case, so "PBF" is rejected as well.
                metadata?.format?.equals("pbf", ignoreCase = true) == true -> {
                    showError("Currently VectorTiles are not supported")
                    cb(PageResult(false))
                }
                else -> {
                    // Publishes the metadata through the companion so the preview page can use it.
                    selectedSource = metadata
                    cb(PageResult(true))
                }
            }
        }

        override fun loadData() {
            // With no file nothing is loaded, the views stay empty and loadPage later reports an
            // error.
            file?.let { f ->
                var exception: Throwable? = null
                // The scope is not tied to the fragment lifecycle, which is why updateInfoViews
                // checks for a missing context; exception is written on the IO dispatcher and read
                // only after withContext has returned.
                CoroutineScope(Dispatchers.Main).launch {
                    metadata = withContext(Dispatchers.IO) {
                        try {
                            // A parse failure is logged and yields null metadata, with the error
                            // kept for display.
                            TileSetMetadata(f)
                        } catch (e: Exception) {
                            e.logException()
                            exception = e
                            null
                        }
                    }

                    withContext(Dispatchers.Main) {
                        updateInfoViews(f, exception)
                    }
                }
            }
        }

        @SuppressLint("SetTextI18n")
        private fun updateInfoViews(file: File, exception: Throwable?) {
            // Skips all view updates if the fragment has been detached before loading finished.
            val ctx = context ?: return

            tvFilePath.text = file.absolutePath
            tvFileSize.text = UnitFormatter.formatByteCount(ctx, file.length())

            // Successful metadata clears any earlier error; without metadata, a message is shown
            // only when an exception was caught.
            metadata?.let { metadata ->
                hasError = false
                errorContainer.visibility = View.GONE
                tvMetaName.text = metadata.name
                tvMetaType.text = metadata.type
                tvMetaDesc.text = metadata.description
                tvMetaVersion.text = metadata.version
                tvMetaFormat.text = metadata.format
                tvMetaZoom.text = "${metadata.minZoom} - ${metadata.maxZoom}"
                tvTileSize.text = "${metadata.tileSize} x ${metadata.tileSize}"
                tvMetaBounds.text = metadata.boundsText

                // The stored bounds are preferred, with fallbackBbox used when they are absent.
                val bounds = metadata.bounds ?: metadata.fallbackBbox
                tvMetaBBox.text = coordStringProvider.formatBounds(bounds)
            } ?: run {
                exception?.let { showException(it) }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The formatter is created here because onCreateView calls loadData, whose update step
            // formats bounds with it.
            coordStringProvider = CoordFormatter.createFormatter(requireContext())
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val view = inflater.inflate(R.layout.fragment_file_info_metadata, container, false)

            tvFilePath = view.findViewById(R.id.tv_file_path)
            tvFileSize = view.findViewById(R.id.tv_file_size)
            tvMetaName = view.findViewById(R.id.tv_meta_name)
            tvMetaType = view.findViewById(R.id.tv_meta_type)
            tvMetaDesc = view.findViewById(R.id.tv_meta_desc)
            tvMetaVersion = view.findViewById(R.id.tv_meta_version)
            tvMetaFormat = view.findViewById(R.id.tv_meta_format)
            tvMetaZoom = view.findViewById(R.id.tv_meta_zoom)
            tvTileSize = view.findViewById(R.id.tv_tile_size)
            tvMetaBounds = view.findViewById(R.id.tv_meta_bounds)
            tvMetaBBox = view.findViewById(R.id.tv_meta_bbox)

            tvError = view.findViewById(R.id.tv_error)

            errorContainer = view.findViewById(R.id.error_container)

            // Must run after every view above is bound, since updateInfoViews writes to these
            // lateinit fields and would throw on an unbound one.
            loadData()

            return view
        }
    }

    /**
     * The layer-preview displaying the selected [file] in [selectedSource].
     */
    class TilePreviewFragment : TileMapBaseFragment() {

        override val layoutId = R.layout.fragment_file_preview_info

        override fun loadPage(cb: (PageResult) -> Unit) {
            // Copies the mutable companion values into locals so they can be smart-cast and cannot
            // change during the call.
            val recFile = file
            val recSource = selectedSource

            if (recFile != null && recSource != null) {
                val ctx = requireContext()
                // The layer name defaults to a string resource when the metadata has none; if the
                // insert returns null, no pending layer is set, yet the page still reports
                // finished.
                LayerDatabase.getInstance(ctx).insertMbTilesInfo(
                    recFile,
                    recSource.name ?: ctx.getString(R.string.default_layer_name),
                    recSource
                )?.let {
                    TileMapActivity.setPendingLayer(
                        TileMapActivity.MapLayerState.factory.create(
                            ctx,
                            it
                        )
                    )
                }
                cb(PageResult(true, isFinished = true))
            } else
                cb(PageResult(false))
        }

        /**
         * Does nothing unless the info page has published metadata and file is set.
         */
        override fun loadData() {
            selectedSource?.let { recSource ->
                file?.let { f ->
                    val ctx = requireContext()
                    val p = MBTilesTCInfo()
                    val tsName = recSource.name ?: ctx.getString(R.string.default_layer_name)
                    // The map centre comes from bounds, then fallbackBbox, then the whole world,
                    // while the layer config itself receives fallbackBbox.
                    val bbox = recSource.bounds ?: recSource.fallbackBbox ?: BoundingBox.WORLD
                    val lc = BaseTileLayer.FileLayerConfig(
                        f.absolutePath,
                        recSource.fallbackBbox, tsName,
                        null,
                        recSource.minZoom,
                        recSource.maxZoom,
                        recSource.tileSize
                    )
                    val eh = ErrorHandler()
                    p.applyConfig(ctx, lc, eh)
                    // This return leaves loadData entirely, because let is inline; when the config
                    // has errors, no preview is configured.
                    if (eh.hasErrors())
                        return

                    val center = bbox.getCenter()
                    val tmInitCfg = TileMapPreviewFragment.InitConfig(
                        p,
                        center.latitude,
                        center.longitude,
                        recSource.minZoom,
                        showScaleBar = true,
                        showCoordinates = true,
                        allowLongClick = true
                    )
                    // This fragment receives the preview's callbacks.
                    tmInitCfg.callback = this
                    mapPreview.applyInitConfig(ctx, tmInitCfg)
                }
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val view = inflater.inflate(R.layout.fragment_tilemap_info, container, false)
            // The preview is a child fragment declared in the inflated layout; the cast throws if
            // that layout has no TileMapPreviewFragment with this id.
            mapPreview = childFragmentManager.findFragmentById(R.id.map_preview) as TileMapPreviewFragment
            mapPreview.setMapVisible(false)
            return view
        }
    }
}
