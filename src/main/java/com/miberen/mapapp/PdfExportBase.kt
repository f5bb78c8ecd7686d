package com.miberen.mapapp

import android.content.Context
import pdf.PdfDocument
import java.io.File

/**
 * Base of the PDF exports: builds a [PdfDocument] from its input data and writes it to a file,
 * on the calling thread or in the background.
 */
abstract class PdfExportBase {

    /** Gets the result of [generatePdfAsync]. */
    interface PdfExportCallback {
        fun onExportResult(success: Boolean, pdfDoc: PdfDocument, pdfFile: File)
    }

    abstract fun generatePdf(ctx: Context, inputData: PdfReportGenerator.PdfInputData, pdfFile: File): PdfDocument

    abstract fun generatePdfAsync(
        ctx: Context,
        inputData: PdfReportGenerator.PdfInputData,
        pdfFile: File,
        callback: PdfExportCallback
    )
}
