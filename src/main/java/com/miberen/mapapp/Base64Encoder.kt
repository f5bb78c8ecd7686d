package com.miberen.mapapp

import android.util.Base64

/**
 * Base64 encoding for links: the URL- and file-name-safe alphabet, on one line.
 */
object Base64Encoder {

    /** [data] in web-safe Base64 ('-' and '_'), with '=' padding only when [pad]. */
    @JvmStatic
    fun encodeWebSafe(data: ByteArray, pad: Boolean): String {
        var flags = Base64.URL_SAFE or Base64.NO_WRAP
        if (!pad) flags = flags or Base64.NO_PADDING
        return Base64.encodeToString(data, flags)
    }
}
