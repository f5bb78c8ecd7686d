package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.bulkdownload.ElevationCache
import app.bulkdownload.TrackRepository

import app.render.GeometryCollection
import app.render.MapRenderer
import app.render.PathObject
import app.render.RoundCapStrokeStyle

import app.util.SharedFiles
import app.util.UnitFormatter

import com.miberen.mapapp.ui.AxisView

import geo.AggregatedTrack
import geo.Route
import geo.Track
import geo.Track3
import geo.TrackInfo

import pdf.PdfDocument

import java.io.File

class TrackDetailFragment : Fragment() {

    private suspend fun buildRenderedTrack(): Any? {
        val context = this.context
        val renderable = GeometryCollection()
        val strokeStyle = RoundCapStrokeStyle(context!!)
        val pathObject = PathObject(context, 1, strokeStyle)
        // without loaded track points there is nothing to render
        val points = trackMetrics?.points ?: return null
        points.forEach {
            pathObject.addPoint(it)
        }
        renderable.addPath(pathObject)
        return MapRenderer().render(renderable)
    }

    private suspend fun setupSpeedAxis(aTrack: AggregatedTrack, ctx: Context, maxSpeed: Float, avgSpeed: Float) {
        axisViewSpeed.setXLabelProvider(object : AxisView.DefaultLabelFormatter() {
            override fun formatLabel(input: Float): String {
                if (input == 0f) {
                    return "0"
                }
                val d = UnitFormatter.formatDistanceDefault(input, null)
                return d.format(ctx)
            }
        })
        axisViewSpeed.setYLabelProvider(object : AxisView.DefaultLabelFormatter() {
            override fun formatLabel(input: Float): String {
                if (input == 0f) {
                    return ""
                }
                val d = UnitFormatter.formatSpeedOptional(input, true, null)
                return d.format(ctx)
            }
        })
        axisViewSpeed.setValues(aTrack.speeds,
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.MIN, getStrokePaint(
                        ContextCompat.getColor(ctx, R.color.speedMin), maxSpeed)),
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.MAX, getStrokePaint(
                        ContextCompat.getColor(ctx, R.color.speedMax), maxSpeed)),
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.AVG, getStrokePaint(
                        ContextCompat.getColor(ctx, R.color.speedAvg), avgSpeed))
        )
        addAxisTrackLabels(axisViewSpeed, aTrack)
    }

    private suspend fun setupAccelerationAxis(aTrack: AggregatedTrack, ctx: Context, maxAcc: Float, avgAcc: Float) {
        axisViewAcc.setXLabelProvider(object : AxisView.DefaultLabelFormatter() {
            override fun formatLabel(input: Float): String {
                if (input == 0f) {
                    return "0"
                }
                val d = UnitFormatter.formatDistanceDefault(input, null)
                return d.format(ctx)
            }
        })
        axisViewAcc.setYLabelProvider(object : AxisView.DefaultLabelFormatter() {
            override fun formatLabel(input: Float): String {
                val d = UnitFormatter.formatPlusMinus(input, null)
                return d.format(ctx)
            }
        })

        axisViewAcc.setValues(aTrack.accelerations,
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.MIN, getStrokePaint(
                        ContextCompat.getColor(ctx, R.color.accMin), maxAcc)),
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.MAX, getStrokePaint(
                        ContextCompat.getColor(ctx, R.color.accMax), maxAcc)),
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.AVG, getStrokePaint(
                        ContextCompat.getColor(ctx, R.color.accAvg), avgAcc))
        )
        addAxisTrackLabels(axisViewAcc, aTrack)
    }

    private class PdfExportListener(private val renderInApp: Boolean, private val fragment: TrackDetailFragment, private val ctx: Context) : PdfExportTask.Callback {
        override fun onPdfCreated(closingRunnerIsRunning: Boolean, pdfDoc: PdfDocument, pdfFile: File) {
            if (renderInApp) {
                val renderPage = pdfDoc.pages.first()
                PdfRenderTask(fragment.requireActivity(), renderPage) { fragment.mapFrag.showHiddenViews(); fragment.btCollapseExpandWalk.visibility = View.VISIBLE }.execute()
            } else {
                val uri = SharedFiles.getShareUri(ctx, pdfFile)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "application/pdf"
                    data = uri
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.app_title)))
                Toast.makeText(ctx, pdfFile.absolutePath, Toast.LENGTH_LONG).show()

                fragment.mapFrag.showHiddenViews()
                fragment.btCollapseExpandWalk.visibility = View.VISIBLE

            }
        }
    }

    private class TrackLoader {
        class ElevationProfileListener(private val fragment: TrackDetailFragment) : Route.RouteListener {
            override fun onNoData() {
                fragment.viewflipperElevProfile.displayedChild = 2
            }

            override fun onLoaded(elevationDataSet: Route) {
                if (elevationDataSet.isValid()) {
                    fragment.viewflipperElevProfile.displayedChild = 1
                    fragment.axisViewElevation.invalidate()
                } else {
                    fragment.viewflipperElevProfile.displayedChild = 2
                }
            }
        }
    }

    private class ElevationResultListener(private val eleSvc: ElevationCache, private val fragment: TrackDetailFragment, private val ctx: Context) : ElevationCache.ResultListener {
        override fun onResult(result: ElevationCache.ResultKey) {
            when (result.status) {
                ElevationCache.ResultKey.Status.OK -> {
                    eleSvc.getRoute(fragment.trackId, fragment.segmentIndex)?.let {
                        fragment.setElevationData(it)
                        fragment.viewflipperElevProfile.displayedChild = 1
                        fragment.axisViewElevation.setElevationDataSet(it, object : Route.RouteListener {
                            override fun onNoData() {
                                fragment.viewflipperElevProfile.displayedChild = 2
                            }

                            override fun onLoaded(elevationDataSet: Route) {
                                fragment.updateElevationStats(elevationDataSet)
                                fragment.axisViewElevation.invalidate()
                            }

                        })
                    }
                }
                else -> {
                    fragment.viewflipperElevProfile.displayedChild = 1
                    Toast.makeText(ctx, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private suspend fun computeMetrics(trackInfo: TrackInfo): Any? {
        return computeTrackMetrics(trackInfo)
    }

    private suspend fun buildAggregatedTrack(track: Track, trackInfo: TrackInfo): AggregatedTrack {
        val options = Track3.Options(true, trackInfo.isHighlighted, trackInfo.isSelected, true)
        return AggregatedTrack(track, options)
    }

    private suspend fun loadTrackPair(trackRepo: TrackRepository, trackId: Long): Pair<TrackInfo?, Track?> {
        val info = trackRepo.getTrackById(trackId)
        return info to trackRepo.getTrackData(trackId, segmentIndex)
    }
}
