package pdf

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * A PDF document made of [PdfPage]s, written with the platform's [android.graphics.pdf.PdfDocument].
 */
class PdfDocument(context: Context) {

    private val appContext: Context = context.applicationContext

    private val pages = ArrayList<PdfPage>()

    fun addPage(format: PdfPage.Format): PdfPage {
        return PdfPage(format).also { pages.add(it) }
    }

    fun getPages(): List<PdfPage> = pages

    /** Writes all pages to [file]. */
    @Throws(IOException::class)
    fun write(file: File) {
        val doc = android.graphics.pdf.PdfDocument()
        try {
            for ((i, page) in pages.withIndex()) {
                val info = android.graphics.pdf.PdfDocument.PageInfo.Builder(page.format.width, page.format.height, i + 1).create()
                val pdfPage = doc.startPage(info)
                page.draw(pdfPage.canvas)
                doc.finishPage(pdfPage)
            }
            FileOutputStream(file).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
    }

    override fun toString(): String = "PdfDocument(pages=${pages.size})"
}
