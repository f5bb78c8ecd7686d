/*
 * Builds request URLs from a table of thirteen path templates, indexed 0 to 12, that are stored
 * encoded and decoded once at construction. The constructor's id decides which prefix the
 * low-numbered templates get, and ids of 3 or more swap in different entries 0, 1 and 5. getUrl
 * then looks a template up by index and either prepends that prefix or returns the stored value as
 * is.
 */
package com.miberen.mapapp

import java.util.HashMap

class AtlUrlBuilder(id: Int) {

    private val urlPrefix = decode("9EEADi^^")
    private val urlBase = urlPrefix + decode("E4a]2E=@8:D]4@>^")
    /**
     * Only id 3 uses urlBase here. Every other id, including ids above 3 that also get the
     * replaced templates, uses the other prefix.
     */
    private val urlVariant = if (id == 3) urlBase else urlPrefix + decode("E4]2E=@8:D]4@>igccb^2E=@8:D0H63^")
    private val urlSuffix = decode("C@FE6D]2E=@8:D]4@>^")

    /**
     * Entries 0 to 5 get urlVariant prepended in getUrl. Entries 6 to 12 are returned exactly as
     * stored, and 8 to 12 already start with urlBase.
     */
    private val pathTemplates = HashMap<Int, String>()

    init {
        pathTemplates[0] = decode(";D@?^v6Ew6:89E")
        pathTemplates[1] = decode(";D@?^v6Ep=EDu@C!@:?ED")
        pathTemplates[2] = decode("2A:^%C24<&A=@25]24E:@?")
        pathTemplates[3] = decode("2A:^p55(2JA@:?E]24E:@?")
        pathTemplates[4] = decode("")
        pathTemplates[5] = decode(";D@?^8ED")
        // For ids of 3 and up, these overrides replace entries 0, 1 and 5 before the later entries
        // are filled, so the map still ends with exactly the keys 0 to 12.
        if (id >= 3) {
            pathTemplates[0] = decode("DCE>^86Ew6:89E")
            pathTemplates[1] = decode("DCE>^86Et=6G2E:@?s2E2u@C!@:?ED")
            pathTemplates[5] = decode("=5D^8ED")
        }
        pathTemplates[6] = decode("2E=_8`D")
        pathTemplates[7] = decode("9EEADi^^C@FE6D]2E=@8:D]4@>^C@FE6n")

        val mb = urlBase
        pathTemplates[8] = mb + decode("=49<^4964<{2J6Cn")
        pathTemplates[9] = mb + decode("852=H>ED^86E(2CA65%:=6")
        pathTemplates[10] = mb + decode(":?5:46D^E:=6D6CG6CD];D@?")
        pathTemplates[11] = mb + decode(":?5:46D^:?56I024E:G60@?=J];D@?")
        pathTemplates[12] = mb + decode("DCE>^86Et=6G2E:@?!C@7:=6")
    }

    /**
     * Each character whose code lies in 33..126 is rotated by 47 within that 94-code range. Codes
     * 80..126 drop by 47 and codes 33..79 rise by 47, so 100 becomes 53 and 40 becomes 87. Any
     * other character passes through unchanged, and decoding twice returns the input.
     */
    private fun decode(s: String): String {
        val ns = s.toCharArray()

        for (i in ns.indices) {
            val c = s[i].code
            if (c in 33..126) {
                ns[i] = ((c - 47).takeIf { it >= 33 } ?: (c + 47)).toChar()
            }
        }

        return String(ns)
    }

    fun getUrl(idx: Int): String {
        // The map always holds the contiguous keys 0 to 12, so this accepts exactly 0..12 and the
        // lookup below always finds an entry. Any other index throws.
        if (idx < 0 || idx >= pathTemplates.size) {
            throw IllegalStateException("Invalid atl url")
        }

        val sb = StringBuilder()

        pathTemplates[idx]?.let { urlPath ->
            if (idx <= 5) {
                sb.append(urlVariant)
                sb.append(urlPath)
            } else {
                sb.append(urlPath)
            }
        }

        return sb.toString()
    }

    companion object
}
