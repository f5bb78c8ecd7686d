/*
 * Shows a bottom sheet for one selected map feature, drawn with Compose inside a ComposeView. The
 * selection state lives in an activity-scoped FeatureViewModel. showFeature fills that state and
 * highlights the feature on overlay 27. The layout functions then read its title, subtitle, place,
 * type and distance, and the buttons call back into the view model or the map overlays.
 * MainContent picks a landscape or portrait body, adds the button row and, while routeState holds
 * a value, a geometry panel; onSheetClosed clears the highlight that showFeature set.
 */
package app.bottomsheet

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import app.overlay.MapItem
import app.overlay.MapStateHolder
import app.render.GeometryCollection
import app.render.GeoObjectType
import app.res.BoolResources
import app.res.ColorRes
import app.res.DrawableRes
import app.res.StringRes
import app.res.ids.ResourceIdSetH
import app.route.RouteBuilder
import registry.RouteProviderRegistry
import app.theme.WindowInsetsBottomTheme
import app.track.VerticalPosition
import app.ui.ItemPickerFragment
import app.util.DialogHelper
import app.util.toLatLng
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.MapController
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.TimedTrackPoint

class VectorFeatureMainFragment : BottomSheetFragment<MapItem>() {

    /**
     * Scoped to the hosting activity, so this state is shared with the activity and outlives a
     * recreation of this fragment's view.
     */
    private val viewModel: FeatureViewModel by activityViewModels()

    /** Row of action buttons below the feature details. */
    @Composable
    private fun BottomButtons() {
        // The horizontal scroll lets up to five buttons stay reachable on narrow widths instead of
        // being clipped.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 3.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The route button needs a selected place, that place's location and an attached
            // activity; if any of them is null, the row starts with the share button.
            val d = viewModel.selectedPlace.value
            val dest = d?.location
            val activity = this@VectorFeatureMainFragment.activity
            if (d != null && dest != null && activity != null) {
                // routing button only if routing is available and the activity's route provider is ready
                if (RouteBuilder.hasRequiredPermission(activity.application) &&
                    RouteProviderRegistry.getCurrentProvider(activity)?.isEnabled() == true
                ) {
                    // Shown only when the routing permission check passes and the current provider
                    // reports isEnabled() as true; a null provider hides the button.
                    FeatureSheetWidgets.PainterButton(
                        painter = painterResource(DrawableRes.route),
                        contentDescription = stringResource(StringRes.route),
                        selected = false,
                        onClick = {
                            onLocationClick(dest, d)
                        }
                    )
                }
            }
            // Despite the share icon, the tap opens the item picker dialog for the selected place.
            FeatureSheetWidgets.VectorButton(
                imageVector = Icons.Default.Share,
                contentDescription = stringResource(ResourceIdBlockE.share),
                onClick = { openItemEditor() }
            )
            val isFavorite = viewModel.favorite.value
            // The icon, description and selected flag all follow viewModel.favorite, so the button
            // shows the state that toggleFavorite last set.
            FeatureSheetWidgets.PainterButton(
                painter = painterResource(if (isFavorite) DrawableRes.favorite_active else DrawableRes.favorite_inactive),
                contentDescription = stringResource(if (isFavorite) StringRes.favorite_active else StringRes.favorite_inactive),
                selected = isFavorite,
                onClick = { onRefreshClick() }
            )
            // Both remaining buttons use the Close icon. This one also removes overlay 27 before
            // closing, while the next one only closes the sheet.
            FeatureSheetWidgets.VectorButton(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(ResourceIdBlockE.remove_overlay),
                onClick = { onCloseClick() }
            )
            FeatureSheetWidgets.VectorButton(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(ResourceIdBlockE.close),
                onClick = { onDismissClick() }
            )
        }
    }

    /**
     * The navigation target is the place's location converted to a LatLng, labelled with the
     * place's name.
     */
    private fun onLocationClick(dest: Location, d: TimedTrackPoint) {
        navigateToDestination(dest.toLatLng(), d.name)
    }

    private fun openItemEditor() {
        // Does nothing when no place is selected. Otherwise it passes the picker a single-element
        // id array holding the selected place's id, together with item type 10.
        val od = viewModel.selectedPlace.value ?: return
        val itemPicker = ItemPickerFragment()
        val args = Bundle()
        args.putInt("dbItemType", 10)
        args.putLongArray("dbItemIDs", longArrayOf(od.id))
        itemPicker.arguments = args
        DialogHelper.showDialog(context = activity, fragment = itemPicker)
    }

    private fun onRefreshClick() {
        viewModel.toggleFavorite()
    }

    private fun onCloseClick() {
        // The cast assumes the host is a TileMapActivity and throws ClassCastException for any
        // other host; a null overlay manager skips the removal, but the sheet still closes.
        val activity = this.activity as TileMapActivity
        // 27 is the id of the features overlay
        MapController.getOverlayManager(activity)?.removeOverlay(27)
        this.closeSheet()
    }

    private fun onDismissClick() {
        this.closeSheet()
    }

    private fun clearPendingSelection() {
        // Setting routeState to null stops MainContent from drawing the geometry panel.
        viewModel.routeState.value = null
    }

    /** Runs [MainContent] in [composer]; the form the content lambda [RouteContentComposable] calls. */
    @Suppress("UNCHECKED_CAST")
    internal fun showMainContent(composer: androidx.compose.runtime.Composer, changed: Int) {
        // The composable lambda is invoked directly with the caller's composer and change flags,
        // so MainContent becomes part of the caller's composition rather than a new one.
        val content: @Composable () -> Unit = { MainContent() }
        (content as (androidx.compose.runtime.Composer, Int) -> Unit).invoke(composer, changed)
    }

    @Composable
    internal fun MainContent() {
        // The bottom padding from the safe-drawing insets keeps the last row above the system
        // navigation area.
        val insets = androidx.compose.foundation.layout.WindowInsets.safeDrawing.asPaddingValues()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(ContextCompat.getColor(requireContext(), ColorRes.sheet_background)))
                .padding(bottom = insets.calculateBottomPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // The drag handle is decorative, so its content description is left empty.
                Icon(
                    painter = painterResource(id = DrawableRes.drag_handle),
                    contentDescription = "",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
            // The layout is chosen by a boolean resource rather than by measuring the screen, so
            // each configuration decides which body is shown.
            when (resources.getBoolean(BoolResources.is_landscape)) {
                true -> MainContentLandscape()
                else -> MainContentPortrait()
            }
            this@VectorFeatureMainFragment.BottomButtons()

            // routeState holds a pair: its first part is cast to GeometryCollection and its second
            // part is passed on unchanged. Closing the panel resets routeState to null.
            viewModel.routeState.value?.let { state ->
                val d = state.first as GeometryCollection
                VerticalPosition.GeometryPanel(
                    d,
                    state.second,
                    onClose = {
                        this@VectorFeatureMainFragment.clearPendingSelection()
                    }
                )
            }
        }
    }

    @Composable
    private fun MainContentLandscape() {
        // In landscape, one column holds two rows: icon, title and subtitle on top, then name,
        // type, distance and the info icon below.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(DrawableIds.feature_icon),
                        contentDescription = stringResource(ResourceIdSetH.feature),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                    FeatureSheetWidgets.TitleText(viewModel.title.value)
                    // A subtitle that is null or blank is skipped, so no empty line is drawn.
                    viewModel.subtitle.value?.let {
                        if (!it.isBlank()) {
                            FeatureSheetWidgets.SubtitleText(it)
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val od = viewModel.selectedPlace.value
                    if (od != null) {
                        FeatureSheetWidgets.DetailText(od.name)
                    }
                    // The type label needs a Context and is skipped while the fragment is detached
                    // or no feature info is set.
                    context?.let { ctx ->
                        viewModel.featureInfo.value?.let { fi ->
                            FeatureSheetWidgets.DetailText(GeoObjectType.getLabel(ctx, fi.type))
                        }
                    }
                    viewModel.distanceText.value?.let { d ->
                        FeatureSheetWidgets.LabeledValue(stringResource(ResourceIdBlockE.distance), d)
                    }
                    // Tapping this info icon asks the view model to show the route, the same
                    // action as the portrait info icon.
                    Icon(
                        modifier = Modifier.clickable {
                            onDetailsClick()
                        },
                        imageVector = Icons.Default.Info,
                        contentDescription = stringResource(ResourceIdBlockE.info),
                        tint = MaterialTheme.colorScheme.secondary
                    )
                }
            }
        }
    }

    @Composable
    private fun MainContentPortrait() {
        // In portrait, the feature icon and info icon sit in a narrow left column, and the text
        // fields stack in a wide right column.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.padding(start = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    painter = painterResource(DrawableIds.feature_icon),
                    contentDescription = stringResource(ResourceIdSetH.feature),
                    tint = MaterialTheme.colorScheme.onSurface
                )
                Icon(
                    modifier = Modifier.clickable { onPortraitDetailsClick() },
                    imageVector = Icons.Default.Info,
                    contentDescription = stringResource(ResourceIdBlockE.info),
                    tint = MaterialTheme.colorScheme.secondary
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                FeatureSheetWidgets.TitleText(viewModel.title.value)
                viewModel.subtitle.value?.let {
                    if (!it.isBlank()) {
                        FeatureSheetWidgets.SubtitleText(it)
                    }
                }
                val od = viewModel.selectedPlace.value
                if (od != null) {
                    FeatureSheetWidgets.DetailText(od.name)
                }
                context?.let { ctx ->
                    viewModel.featureInfo.value?.let { fi ->
                        FeatureSheetWidgets.DetailText(GeoObjectType.getLabel(ctx, fi.type))
                    }
                }
                viewModel.distanceText.value?.let { d ->
                    FeatureSheetWidgets.LabeledValue(stringResource(ResourceIdBlockE.distance), d)
                }
            }
        }
    }

    /**
     * requireContext() throws if the fragment is detached; in practice it is reached only from a
     * tap on visible content.
     */
    private fun onDetailsClick() {
        viewModel.showRoute(requireContext())
    }

    private fun onPortraitDetailsClick() {
        viewModel.showRoute(requireContext())
    }

    /**
     * Reverses the highlighting done by showFeature. A host that is not a TileMapActivity, or an
     * overlay 27 that is missing or not a MapStateHolder, is skipped quietly; otherwise the
     * selection is cleared and the map view is refreshed.
     */
    override fun onSheetClosed() {
        activity?.let {
            if (it is TileMapActivity) {
                val d = MapController.getOverlayManager(it)?.getOverlay(27) as? MapStateHolder
                d?.clearSelection()
                it.getMapView().refresh()
            }
        }
    }

    /** Selects the given feature, highlights it on the features overlay and expands the sheet. */
    fun showFeature(ctx: Context, featureInfo: MapItem) {
        // The order matters: the view model is updated first, then the overlay highlights the same
        // id and the map is redrawn, then the overlay is handed to setJob, and only then is the
        // sheet expanded.
        viewModel.selectFeature(ctx, featureInfo)
        activity?.let {
            if (it is TileMapActivity) {
                // Unlike onSheetClosed, this is a hard cast, so a missing overlay 27 or one that
                // is not a MapStateHolder throws here.
                val d = MapController.getOverlayManager(it)?.getOverlay(27) as MapStateHolder
                d.selectById(featureInfo.id)
                it.getMapView().refresh()
                viewModel.setJob(d)
            }
        }
        // The sheet is expanded in every case, including when the host is not a TileMapActivity
        // and nothing was highlighted.
        expandWhenReady()
    }

    /**
     * If a feature info is passed as argument ("dfi"), perform the initial setup
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // showFeature runs before the ComposeView is returned, so the view model already holds the
        // feature when the content first composes.
        arguments?.let {
            if (it.containsKey("dfi")) {
                // A key that is present but holds null or a different type gives a null
                // featureInfo, and the setup is skipped.
                val featureInfo = it.getParcelable<MapItem>("dfi")
                featureInfo?.let { fi ->
                    showFeature(requireContext(), fi)
                }
            }
        }
        return ComposeView(requireContext()).also {
            val self = this@VectorFeatureMainFragment
            // The composition is disposed with the view tree's lifecycle rather than on window
            // detach, so it follows the fragment's view lifecycle.
            it.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            it.setContent {
                // The bottom-insets theme wraps the content supplied by RouteContentComposable for
                // this fragment.
                WindowInsetsBottomTheme(requireContext(), content = RouteContentComposable(self))
            }
        }
    }

    companion object
}
