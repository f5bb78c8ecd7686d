package app.util

/**
 * Builds the XML tags of KML and GPX documents as strings: opening and closing tags, elements with
 * text (escape it with [escape]) and tags with attributes.
 */
object KmlTags {

    /** `<name>` and a line break. */
    @JvmStatic
    fun openTag(name: String): String = "<$name>\n"

    /** `<name>` and a line break. */
    @JvmStatic
    fun openTagLine(name: String): String = "<$name>\n"

    /** `<name>` without a line break (content follows on the same line). */
    @JvmStatic
    fun openTagInline(name: String): String = "<$name>"

    /** `</name>` and a line break. */
    @JvmStatic
    fun closeTag(name: String): String = "</$name>\n"

    /** `<name>value</name>` and a line break; the value is written as given. */
    @JvmStatic
    fun element(name: String, value: String?): String = "<$name>${value ?: ""}</$name>\n"

    @JvmStatic
    fun floatElement(name: String, value: Float): String = element(name, value.toString())

    /** Opening tag with one attribute. */
    @JvmStatic
    fun openTagWithAttr(name: String, attr: String, value: String?): String =
        openTagWithAttrs(name, arrayOf(attr), arrayOf(value))

    /** Opening tag with one attribute. */
    @JvmStatic
    fun tagWithAttr(name: String, attr: String, value: String?): String = openTagWithAttr(name, attr, value)

    /** Opening tag with the attributes [keys] = [values] (escaped). */
    @JvmStatic
    fun openTagWithAttrs(name: String, keys: Array<out String?>, values: Array<out String?>): String =
        "<" + name + attributes(keys, values) + ">\n"

    @JvmStatic
    fun openTagWithAttributes(name: String, keys: Array<out String?>, values: Array<out String?>): String =
        openTagWithAttrs(name, keys, values)

    /** Root (or any) opening tag with attributes, e.g. the namespaces. */
    @JvmStatic
    fun rootTag(name: String, keys: Array<out String?>, values: Array<out String?>): String =
        openTagWithAttrs(name, keys, values)

    /** Empty element with attributes: `<name k="v"/>`. */
    @JvmStatic
    fun elementWithAttrs(name: String, keys: Array<out String?>, values: Array<out String?>): String =
        "<" + name + attributes(keys, values) + "/>\n"

    private fun attributes(keys: Array<out String?>, values: Array<out String?>): String {
        val sb = StringBuilder()
        for (i in keys.indices) {
            val key = keys[i] ?: continue
            sb.append(' ').append(key).append("=\"").append(escape(values.getOrNull(i))).append('"')
        }
        return sb.toString()
    }

    /** Escapes the XML special characters of [text]; null gives "". */
    @JvmStatic
    fun escape(text: String?): String {
        if (text == null) return ""
        val sb = StringBuilder(text.length + 16)
        for (c in text) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
