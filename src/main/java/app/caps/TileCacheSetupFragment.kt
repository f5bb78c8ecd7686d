package app.caps

import android.graphics.BitmapFactory
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.databinding.FragmentTileCacheSetupBinding
import app.res.CommonStrings
import app.ui.ConfirmDialog
import app.util.DialogHelper
import app.util.EditTextParser
import app.util.LogUtil
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TileCacheSetupFragment : TileMapBaseFragment(), SegmentsSeekbar.SeekbarChangeListener {

    private val viewModel: LayerImportViewModel by activityViewModels()

    private var ready = false
    private var binding: FragmentTileCacheSetupBinding? = null
    private lateinit var etBaseUrl: EditText
    private lateinit var zoomContainerView: View
    private lateinit var sbZoomLlevelTouchIndicator: SegmentsSeekbarTouchIndicatorView
    private lateinit var sbZoomLevel: SegmentsSeekbar
    private lateinit var mapViewRoot: View

    private fun hasBaseUrl(): Boolean {
        return !EditTextParser.isEmpty(etBaseUrl, getString(ResourceIdBlockE.defaultBaseUrl), true)
    }

    override fun isReady(): Boolean = ready

    /**
     * Shows "next" only after a successful test has set isConfigured and cleared isLocked. Before
     * that, or after a failed retest, the button reads as the test action.
     */
    override fun getButtonLabelRes(): Int {
        if (!viewModel.isLocked && viewModel.isConfigured) {
            return CommonStrings.next
        }
        return ResourceIdBlockE.test
    }

    /**
     * Skipping is allowed only until a tile test has succeeded and marked the layer configured.
     */
    override fun canSkip(): Boolean {
        return !viewModel.isConfigured
    }

    /**
     * With a non-empty URL and no configuration yet, this runs the tile test and reports success
     * only if the test left the view model unlocked. Otherwise it fills default names and proceeds
     * whenever the URL field is non-empty. So if the layer is configured but the URL was later
     * cleared, the page does not proceed.
     */
    override fun validateAndProceed(callback: (PageResult) -> Unit) {
        val urlNotEmpty = hasBaseUrl()

        if (urlNotEmpty && !viewModel.isConfigured) {
            loadZoomPreview { success ->
                callback.invoke(PageResult(success && !viewModel.isLocked, false))
            }
            return
        }

        viewModel.fillDefaultNames()

        callback.invoke(PageResult(urlNotEmpty))
    }

    override fun onStopTracking() {}

    /**
     * Slider moves are ignored until a test has configured the layer. After that, the chosen bound
     * is kept as a temporary max zoom and the preview jumps to that zoom.
     */
    override fun onHighValueChanged(valueHigh: Int) {
        if (!viewModel.isConfigured) return
        viewModel.tmpMaxZoom = valueHigh
        mapPreview.mapView.setZoomLevel(valueHigh)
    }

    /**
     * Same as the high handler, for the lower bound: it stores tmpMinZoom and moves the preview to
     * that level.
     */
    override fun onLowValueChanged(valueLow: Int) {
        if (!viewModel.isConfigured) return
        viewModel.tmpMinZoom = valueLow
        mapPreview.mapView.setZoomLevel(valueLow)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FragmentTileCacheSetupBinding.inflate(inflater, container, false).apply {
            viewModel = this@TileCacheSetupFragment.viewModel
        }.also { binding = it }.root

        etBaseUrl = view.findViewById(ResourceIds.etBaseUrl)
        // The IME "Go" action acts like pressing the page's proceed button. This assumes the
        // parent fragment is a BaseInfoFragment and throws a ClassCastException otherwise.
        etBaseUrl.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                (parentFragment as BaseInfoFragment<*>).proceed()
                true
            } else {
                false
            }
        }

        zoomContainerView = view.findViewById(ResourceIds.zoomContainer)
        sbZoomLlevelTouchIndicator = view.findViewById(ResourceIds.sbZoomLevelTouchIndicator)
        sbZoomLevel = view.findViewById(ResourceIds.sbZoomLevel)
        sbZoomLevel.indicatorView = sbZoomLlevelTouchIndicator
        // Registering this fragment lets the onLowValueChanged and onHighValueChanged handlers
        // above receive the slider changes.
        sbZoomLevel.seekbarChangeListener = this

        mapViewRoot = view.findViewById(ResourceIds.mapViewRoot)
        mapPreview = childFragmentManager.findFragmentById(ResourceIds.mapPreviewFragment) as TileMapPreviewFragment
        // The map stays hidden until a tile test succeeds. loadZoomPreview then shows mapViewRoot
        // and initializes the map.
        mapPreview.setMapVisible(false)

        return view
    }

    override fun onDestroyView() {
        // Detaches the view model from the binding before dropping the binding, so the destroyed
        // view hierarchy stops observing it.
        binding?.viewModel = null
        binding = null
        super.onDestroyView()
    }

    fun selectZoomPreset(selectedIndex: Int) {
        // Does nothing when no suggestions exist. selectedIndex must be within the list, or the
        // lookup throws.
        val list = viewModel.suggestions ?: return
        val suggestion = list[selectedIndex]
        viewModel.applySuggestion(suggestion)

        // Each range limit is set before the matching thumb value, so the new thumb value falls
        // inside the updated range. For example, a preset of 3..15 gives a range of 3..15 with
        // both thumbs at its ends.
        sbZoomLevel.minValue = suggestion.minZoom
        sbZoomLevel.valueLow = suggestion.minZoom

        sbZoomLevel.maxValue = suggestion.maxZoom
        sbZoomLevel.valueHigh = suggestion.maxZoom
        sbZoomLevel.postInvalidate()
        sbZoomLlevelTouchIndicator.hintText = null

        zoomContainerView.visibility = View.VISIBLE
        // Retests the tile source with the new preset. No callback is passed, so only the dialogs
        // and the preview reflect the outcome.
        loadZoomPreview()
    }

    private fun loadZoomPreview(callback: ((success: Boolean) -> Unit)? = null) {
        // Only the first element of the pair returned by createTestRequest is used. When it is
        // null, the test fails at once through the callback without any network access.
        val layer = viewModel.createTestRequest(requireContext()).first ?: run {
            callback?.invoke(false)
            return
        }

        // The coroutine is tied to the view lifecycle, so it is cancelled if the view is destroyed
        // while the request runs.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val res = withContext(Dispatchers.IO) {
                var url: String? = null
                var conn: HttpURLConnection? = null

                try {
                    // url is declared outside the try, so the catch block can still report which
                    // URL failed. If buildTileUrl itself throws, url is still null and the
                    // exception message is shown instead.
                    url = viewModel.buildTileUrl(requireContext(), layer)
                    url?.let {
                        val connection = app.util.HostRedirect.url(it).openConnection() as HttpURLConnection
                        conn = connection
                        val responseMessage = connection.responseMessage
                        val responseCode = connection.responseCode
                        // For status 400 and above, the body is read from errorStream, because
                        // getInputStream throws for those codes. The decode still runs, so an
                        // error page that is itself an image counts as a decoded tile.
                        val bmp = BitmapFactory.decodeStream(if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) connection.errorStream else connection.inputStream)
                        val success = bmp != null
                        // The bitmap only proves that the response decodes, so it is released
                        // right away.
                        bmp?.recycle()

                        return@withContext UrlCheckResult(it, responseMessage!!, connection.responseCode, success)
                    } ?: run {
                        return@withContext UrlCheckResult("URL is null!!!")
                    }
                } catch (e: Exception) {
                    return@withContext UrlCheckResult((url ?: e.localizedMessage)!!, e)
                } finally {
                    // Runs after the result value is built, so the connection is closed on
                    // success, on a null URL and on an exception alike.
                    conn?.disconnect()
                }
            }
            // The lock is set before the result is examined and is cleared only on the full
            // success path. Every failure therefore leaves it set, which makes validateAndProceed
            // report failure.
            viewModel.isLocked = true

            res?.let { r ->
                if (r.error != null) {
                    val df = ConfirmDialog()
                    val msg = StringBuilder()

                    r.error?.localizedMessage?.let { msg.append(it).append("\n") }
                    msg.append(r.checkedUrl)

                    val args = Bundle()
                    args.putString("title", getString(CommonStrings.error))
                    args.putString("msg", msg.toString())

                    // The "open URL" button is offered only for HTTP URLs. For any other scheme,
                    // the positive button is hidden.
                    if (viewModel.isHttpUrl(r.checkedUrl)) {
                        args.putString("bt.pos.txt", getString(ResourceIdBlockE.openUrl))
                        args.putInt("action", 123)
                        args.putParcelable("returnData", Intent().apply {
                            putExtra("url", r.checkedUrl)
                        })
                    } else {
                        args.putBoolean("bt.pos.visible", false)
                    }

                    df.arguments = args

                    DialogHelper.show(this@TileCacheSetupFragment, df)

                    return@let
                }

                try {
                    // A code of -1 or any status of 400 and above is reported as an error, except
                    // 403. For example, 404 shows this dialog. 403 falls through to the decode
                    // check below, so a 403 whose body decodes as an image passes.
                    if (r.responseCode == -1 || (r.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && r.responseCode != HttpURLConnection.HTTP_FORBIDDEN)) {
                        val df = ConfirmDialog()
                        val msg = StringBuilder()

                        msg.append("Status code: ").append(r.responseCode.toString())
                        r.responseMessage?.let { msg.append("\n").append(it) }

                        val args = Bundle()
                        args.putString("title", getString(CommonStrings.error))
                        args.putString("msg", msg.toString())

                        if (viewModel.isHttpUrl(r.checkedUrl)) {
                            args.putString("bt.pos.txt", getString(ResourceIdBlockE.openUrl))
                            args.putInt("action", 123)
                            args.putParcelable("returnData", Intent().apply {
                                putExtra("url", r.checkedUrl)
                            })
                        } else {
                            args.putBoolean("bt.pos.visible", false)
                        }

                        df.arguments = args

                        DialogHelper.show(this@TileCacheSetupFragment, df)
                        return@let
                    }

                    // The status was acceptable but no image decoded. This dialog always offers
                    // the open-URL action, with no check of the scheme.
                    if (!r.success) {
                        val df = ConfirmDialog()
                        val msg = ("${getString(ResourceIdBlockE.tileLoadFailed)}\n${r.checkedUrl}")

                        val args = Bundle()
                        args.putString("title", getString(ResourceIdBlockE.tileLoadFailed))
                        args.putString("msg", msg)
                        args.putString("bt.pos.txt", getString(ResourceIdBlockE.openUrl))
                        args.putInt("action", 123)
                        args.putParcelable("returnData", Intent().apply {
                            putExtra("url", r.checkedUrl)
                        })

                        df.arguments = args

                        DialogHelper.show(this@TileCacheSetupFragment, df)
                        return@let
                    }

                    // If the fragment has lost its context, the update stops here and isLocked
                    // stays true.
                    val context = context ?: return@let

                    // The preview starts at the layer's minimum zoom, but never below 1. A minimum
                    // of 0 gives 1, and a minimum of 5 gives 5.
                    val zoomLevel = maxOf(1, layer.minZoomLevel)
                    // The first success initializes the map centred at 0.0, 0.0. Later successes
                    // reuse the existing map view.
                    if (!mapPreview.isMapReady()) {
                        mapViewRoot.visibility = View.VISIBLE
                        mapPreview.applyInitConfig(
                            context,
                            TileMapPreviewFragment.InitConfig(
                                layer,
                                0.0,
                                0.0,
                                zoomLevel,
                                false,
                                true,
                                true
                            )
                        )
                    } else {
                        mapPreview.mapView.apply {
                            // Clearing the cache before swapping the layer keeps tiles from the
                            // previous source from showing under the new one.
                            clearTileCache()
                            setTiledMapLayer(layer)
                            setZoomLevel(zoomLevel)
                            refresh()
                        }
                    }

                    // Unlike a preset, a successful test resets the slider to the layer's own full
                    // zoom range.
                    sbZoomLevel.minValue = layer.minZoomLevel
                    sbZoomLevel.valueLow = layer.minZoomLevel
                    sbZoomLevel.maxValue = layer.maxZoomLevel
                    sbZoomLevel.valueHigh = layer.maxZoomLevel
                    sbZoomLevel.invalidate()
                    zoomContainerView.visibility = View.VISIBLE
                    // These flags make getButtonLabelRes show "next", disable skipping, and let
                    // the zoom slider handlers take effect.
                    viewModel.isConfigured = true
                    viewModel.isLocked = false
                    (parentFragment as BaseInfoFragment<*>).onZoomPreviewLoaded(this@TileCacheSetupFragment)
                } catch (e: Exception) {
                    // An exception here is only logged, and it can leave isConfigured and isLocked
                    // in their earlier state.
                    LogUtil.logException(e)
                }
            }

            // This reports true whenever the request finished, even after an error dialog. The
            // real outcome reaches validateAndProceed through isLocked.
            callback?.invoke(true)
        }
    }
}
