/*
 * A BitmapTask that renders the page with pdfPage.toBitmap(). It runs finishedCallback after the
 * base class delivers the result, including a null result.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import pdf.PdfPage
import tasks.BitmapTask

class PdfRenderTask(fragAct: FragmentActivity, private val pdfPage: PdfPage, private val finishedCallback: () -> Unit) : BitmapTask(fragAct) {

    override fun deliverResult(result: Bitmap?) {
        super.deliverResult(result)

        finishedCallback()
    }

    override fun renderBitmap(): Bitmap? {
        return pdfPage.toBitmap()
    }
}
