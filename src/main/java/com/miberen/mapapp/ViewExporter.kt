/*
 * Extension functions on TileMapActivity that turn printableView into an ARGB_8888 bitmap of the
 * view's current size, then either print it or save it as a PNG. Both launch on Main and do the
 * fallible work on IO, keeping any caught exception. Back on Main, they return early if the
 * activity is no longer alive. A failure shows the resolved error text in a toast.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.print.PrintHelper
import res.PrintStrings
import app.ui.ListActionDialog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.ScreenUtils
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends the currently displayed view of the activity to the print service.
 */
fun TileMapActivity.printView() {
    val c = this
    // Creating the bitmap and assigning it to printableView.bitmap both run on IO. A null bmp
    // means an exception was caught and is held in err.
    CoroutineScope(Dispatchers.Main).launch {
        var err: Exception? = null
        val bmp = withContext(Dispatchers.IO) {
            try {
                val printableView = c.printableView as View
                val result = Bitmap.createBitmap(printableView.width, printableView.height, Bitmap.Config.ARGB_8888)
                c.printableView.bitmap = result

                return@withContext result
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
                err = e
            }
            null
        }

        if (!DeviceUtils.isActivityAlive(c)) return@launch

        if (bmp != null) {
            val printHelper = PrintHelper(c)
            printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
            // The bitmap is recycled in the print helper's finish callback, once printing no
            // longer needs it.
            printHelper.printBitmap(c.getString(PrintStrings.printJobName), bmp) {
                bmp.recycle()
            }
        } else {
            Toast.makeText(c, err?.let { ErrorTextResolver.getErrorText(it, c) }, Toast.LENGTH_SHORT).show()
        }

    }
}

/**
 * Exports the currently visible view of the activity to a PNG file.
 *
 * @param outFile The target file for the export.
 */
fun TileMapActivity.exportViewToFile(outFile: File) {
    val c = this
    // Orientation stays locked while the bitmap is written and is unlocked right after the IO
    // step, before the alive check.
    ScreenUtils.setOrientationLock(c, true)
    CoroutineScope(Dispatchers.Main).launch {
        val printableView = c.printableView as View
        // Here the bitmap is created on Main, outside the try. Only the assignment, compression
        // and recycling run on IO.
        val result = Bitmap.createBitmap(printableView.width, printableView.height, Bitmap.Config.ARGB_8888)
        var err: Exception? = null
        val b = withContext(Dispatchers.IO) {
            try {
                c.printableView.bitmap = result

                FileOutputStream(outFile).use { fileOutputStream ->
                    result.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                }
                // Recycled only after a successful write. b is true only if no step threw.
                result.recycle()
                return@withContext true
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
                err = e
            }
            false
        }

        ScreenUtils.setOrientationLock(c, false)

        if (!DeviceUtils.isActivityAlive(c)) return@launch

        if (b) {
            val f = ListActionDialog()
            val args = Bundle()
            // On success, offers two follow-up choices through ListActionDialog, tagged with
            // action 323 and labelled with the two export strings.
            args.putInt("action", 323)
            args.putStringArray("slct.arr", arrayOf(c.getString(MapAppStrings.exportActionLabel), c.getString(MapAppStrings.exportAltActionLabel)))
            f.arguments = args
            DialogHelper.show(c, f)
        } else {
            Toast.makeText(c, err?.let { ErrorTextResolver.getErrorText(it, c) }, Toast.LENGTH_SHORT).show()
        }
    }

}
