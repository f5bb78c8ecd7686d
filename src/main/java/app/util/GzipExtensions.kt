package app.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Extension to gzip a [ByteArray].
 *
 * @return The gzipped [ByteArray]
 */
fun ByteArray.gzip(): ByteArray {
    val outputStream = ByteArrayOutputStream()

    GZIPOutputStream(outputStream).use { gzipOutputStream ->
        ByteArrayInputStream(this).use { inputStream ->
            inputStream.copyTo(gzipOutputStream)
        }
    }

    return outputStream.toByteArray()
}

/**
 * Extension to un-gzip a [ByteArray].
 *
 * @return The un-gzipped [ByteArray]
 */
fun ByteArray.gunzip(): ByteArray {
    val outputStream = ByteArrayOutputStream()

    GZIPInputStream(ByteArrayInputStream(this)).use { gzis ->
        outputStream.use { _ ->
            gzis.copyTo(outputStream)
        }
    }

    return outputStream.toByteArray()
}
