/*
 * Builds a one-page A4 portrait track report and writes it to a file. buildReport assembles a tree
 * of elements: a bold centred title, then a padded vertical layout split by weight into a map box
 * and a chart box. Each rendered view in those boxes is followed by a row of text labels.
 * generatePdf builds and writes the document on the calling thread. generatePdfAsync runs
 * generatePdf in an AsyncTask and passes the document and file to the callback. PdfInputData only
 * carries the track data and the three views that are captured as images.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import geo.AggregatedTrack
import geo.Route
import geo.TrackInfo
import pdf.PdfDocument
import pdf.PdfElement
import pdf.PdfLayout
import pdf.PdfPage
import pdf.PdfText
import pdf.PdfViewImage
import app.util.DateFormatter
import app.util.ErrorLog
import app.util.UnitFormatter
import app.util.DistanceFormatter
import java.io.File

/**
 * PDF generator for the track report.
 *
 */
class PdfReportGenerator : PdfExportBase() {

    /**
     * Input data.
     *
     * @param trackInfo Track Info - gives access to name, ascent, descent
     * @param track Track - gives access to max speed, ...
     * @param extraInfo Route - use this for grabbing ascent, descent
     * @param mapView Map View
     * @param elevView Elevation View
     * @param speedView Speed View
     */
    class PdfInputData(
        private val trackInfo: TrackInfo,
        private val track: AggregatedTrack?,
        private val extraInfo: Route?,
        private val mapView: View,
        private val elevView: View,
        private val speedView: View
    ) {
        fun getElevView(): View {
            return elevView
        }

        fun getExtraInfo(): Route? {
            return extraInfo
        }

        fun getMapView(): View {
            return mapView
        }

        fun getSpeedView(): View {
            return speedView
        }

        fun getTrackInfo(): TrackInfo {
            return trackInfo
        }

        fun getTrack(): AggregatedTrack? {
            return track
        }
    }

    /**
     * Generate the PDF-Report.
     *
     * @param context The context
     * @param inputData input data - see [PdfInputData]
     * @return The PDF Document
     */
    private fun buildReport(context: Context, inputData: PdfInputData): PdfDocument {
        val df = DateFormatter(context)
        val trackInfo = inputData.getTrackInfo()

        val pdfDoc = PdfDocument(context)
        val page = pdfDoc.addPage(PdfPage.Format.A4Portrait)

        // title
        val titleTV = PdfText(trackInfo.name)
        // The title spans the page width and is added directly to the page, so the 32 padding of
        // the content layout does not apply to it.
        titleTV.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        titleTV.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        titleTV.setAlign(PdfElement.Align.Center)
        titleTV.setMarginTop(21)
        titleTV.setMarginBottom(0)
        titleTV.setPadding(0)
        titleTV.setTextSize(21f)
        titleTV.setTypeface(Typeface.DEFAULT_BOLD)
        page.addElement(titleTV)

        val content = PdfLayout()
        content.setOrientation(PdfLayout.Orientation.Vertical)
        content.setPadding(32)
        content.setMarginTop(0)
        // A weight sum of 10 with children weighted 3.5 and 6.5 gives the map box 35% and the
        // chart box 65% of the content height.
        content.setWeightSum(10.0)

        page.addElement(content)

        // map image + info labels
        val mapBox = PdfLayout()
        mapBox.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        mapBox.setMarginTop(0)
        // A height of 0 combined with a weight lets the weight alone decide how tall the box is.
        mapBox.setHeight(0)
        mapBox.setWeight(3.5)

        val bmpMap = PdfViewImage(inputData.getMapView())
        bmpMap.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        bmpMap.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        bmpMap.setMarginTop(0)
        bmpMap.setAlign(PdfElement.Align.Center)
        mapBox.addElement(bmpMap)

        val map1 = PdfLayout()
        map1.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        map1.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        // The sum of 3 matches the three labels added below: date/time on the left, distance in
        // the centre and duration on the right.
        map1.setWeightSum(3.0)
        map1.setOrientation(PdfLayout.Orientation.Horizontal)
        val typeface = sansTypeface

        // left align: start date / time
        PdfText(df.formatDate(trackInfo.time) + ", " + df.formatTime(trackInfo.time)).apply {
            setWidth(0)
            setWeight(1.0)
            setAlign(PdfElement.Align.Left)
            setTextSize(15f)
            setTypeface(typeface)
            map1.addElement(this)
        }

        val uf = UnitFormatter

        // center: distance
        PdfText(
            uf.formatDistanceDefault(
                trackInfo.length,
                null
            ).format(context)
        ).apply {
            setWidth(0)
            setWeight(1.0)
            setAlign(PdfElement.Align.Center)
            setTextSize(15f)
            setTypeface(typeface)
            map1.addElement(this)
        }

        // right align: duration
        PdfText(uf.formatDurationText(trackInfo.duration)).apply {
            setWidth(0)
            setWeight(1.0)
            setAlign(PdfElement.Align.Right)
            setTextSize(15f)
            setTypeface(typeface)
            map1.addElement(this)
        }

        mapBox.addElement(map1)
        content.addElement(mapBox)

        // elevation chart + info labels
        val elevBox = PdfLayout()
        elevBox.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        elevBox.setMarginLeft(32)
        // The unequal side margins (32 left, 64 right) make the chart box narrower and shift it to
        // the left.
        elevBox.setMarginRight(64)
        elevBox.setHeight(0)
        elevBox.setWeight(6.5)

        val bmpElev = PdfViewImage(inputData.getElevView())
        bmpElev.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        bmpElev.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        bmpElev.setAlign(PdfElement.Align.Center)
        elevBox.addElement(bmpElev)

        val elev1 = PdfLayout()
        elev1.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        elev1.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        // The sum of 2 matches the single label weighted 2.0, so the ascent/descent text fills the
        // whole row.
        elev1.setWeightSum(2.0)
        elev1.setOrientation(PdfLayout.Orientation.Horizontal)

        val route: Route? = inputData.getExtraInfo()
        // Without a route the row stays empty but is still added, so the speed chart sits in the
        // same place either way.
        route?.also {
            val first = context.getString(ResourceIdBlockE.ascent)
            val second = context.getString(ResourceIdBlockE.descent)
            // Produces text like "<ascent caption>: <elevation>   <descent caption>: <elevation>".
            // The captions come from string resources and are separated by three spaces.
            val ascentDescent = "$first: ${
                uf.formatElevation(it.ascent, null).format(context)
            }   $second: ${
                uf.formatElevation(it.descent, null).format(context)
            }"
            
            PdfText(ascentDescent).apply {
                setWidth(0)
                setWeight(2.0)
                setAlign(PdfElement.Align.Center)
                setTextSize(15f)
                setTypeface(typeface)
                elev1.addElement(this)
            }
        }

        elevBox.addElement(elev1)

        // The speed chart is added to elevBox, not to content, so it shares the 6.5 weight with
        // the elevation chart. Its top margin of 32 separates the two.
        val bmpSpeed = PdfViewImage(inputData.getSpeedView())
        bmpSpeed.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        bmpSpeed.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        bmpSpeed.setMarginTop(32)
        bmpSpeed.setAlign(PdfElement.Align.Center)
        elevBox.addElement(bmpSpeed)

        val speed1 = PdfLayout()
        speed1.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        speed1.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        speed1.setWeightSum(2.0)
        speed1.setOrientation(PdfLayout.Orientation.Horizontal)

        inputData.getTrack()?.also { track ->
            val speedStr = "\u2205 " + uf.formatSpeedDefault(
                track.avgSpeed,
                null
            ).format(context)

            PdfText(speedStr).apply {
                setWidth(0)
                setWeight(2.0)
                setAlign(PdfElement.Align.Center)
                setTextSize(15f)
                setTypeface(typeface)
                speed1.addElement(this)
            }
        }

        elevBox.addElement(speed1)

        content.addElement(elevBox)

        return pdfDoc
    }

    /**
     * Generate the file and write the output.
     *
     * @param ctx The context
     * @param inputData input data. See [PdfInputData]
     * @param pdfFile The target PDF file
     * @return The PDF document.
     */
    override fun generatePdf(ctx: Context, inputData: PdfInputData, pdfFile: File): PdfDocument {
        // Building and writing both happen on the calling thread. The async variant moves this
        // work off the main thread.
        val pdfDoc = buildReport(ctx, inputData)
        pdfDoc.write(pdfFile)

        ErrorLog.logMessage("pdfDoc: $pdfDoc")

        return pdfDoc
    }

    override fun generatePdfAsync(
        ctx: Context,
        inputData: PdfInputData,
        pdfFile: File,
        callback: PdfExportBase.PdfExportCallback
    ) {
        // doInBackground runs generatePdf off the main thread, and onPostExecute runs on the main
        // thread. The callback always receives true, because onPostExecute is only reached after
        // doInBackground has returned a result.
        @SuppressLint("StaticFieldLeak")
        object : AsyncTask<Void, Void, Pair<PdfDocument, File>>() {
            override fun doInBackground(vararg p0: Void?): Pair<PdfDocument, File> {
                return Pair(generatePdf(ctx, inputData, pdfFile), pdfFile)
            }

            override fun onPostExecute(result: Pair<PdfDocument, File>) {
                callback.onExportResult(true, result.first, result.second)
            }
        }.execute()
    }

    /** Writes the report to [pdfFile] in the background; [onDone] gets the file (main thread). */
    fun generate(ctx: Context, inputData: PdfInputData, pdfFile: File, onDone: (File) -> Unit) {
        generatePdfAsync(ctx, inputData, pdfFile, object : PdfExportBase.PdfExportCallback {
            override fun onExportResult(success: Boolean, pdfDoc: PdfDocument, pdfFile: File) {
                if (success) onDone(pdfFile)
            }
        })
    }

    /**
     * sansTypeface is used for every label row, while the title uses the default bold typeface
     * instead.
     */
    companion object {
        /** Reuse 'normal' Sans Serif typeface. */
        private val sansTypeface: Typeface = Typeface.SANS_SERIF

        /** Hands the PDF file to the system's print service. */
        fun printFile(ctx: Context, pdfFile: File) {
            val printManager = ctx.getSystemService(Context.PRINT_SERVICE) as? android.print.PrintManager ?: return
            printManager.print(pdfFile.name, object : android.print.PrintDocumentAdapter() {
                override fun onLayout(
                    oldAttributes: android.print.PrintAttributes?, newAttributes: android.print.PrintAttributes?,
                    cancellationSignal: android.os.CancellationSignal?, callback: LayoutResultCallback,
                    extras: android.os.Bundle?
                ) {
                    if (cancellationSignal?.isCanceled == true) {
                        callback.onLayoutCancelled()
                        return
                    }
                    val info = android.print.PrintDocumentInfo.Builder(pdfFile.name)
                        .setContentType(android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build()
                    callback.onLayoutFinished(info, true)
                }

                override fun onWrite(
                    pages: Array<out android.print.PageRange>?, destination: android.os.ParcelFileDescriptor,
                    cancellationSignal: android.os.CancellationSignal?, callback: WriteResultCallback
                ) {
                    try {
                        pdfFile.inputStream().use { input ->
                            java.io.FileOutputStream(destination.fileDescriptor).use { output -> input.copyTo(output) }
                        }
                        callback.onWriteFinished(arrayOf(android.print.PageRange.ALL_PAGES))
                    } catch (e: Exception) {
                        ErrorLog.logException(e)
                        callback.onWriteFailed(e.message)
                    }
                }
            }, null)
        }
    }
}
