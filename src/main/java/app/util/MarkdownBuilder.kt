package app.util

/**
 * Build text using markdown syntax.
 */
@Suppress("unused")
class MarkdownBuilder {

    private val builder = StringBuilder()

    /**
     * Add a paragraph
     */
    fun appendParagraph(para: String) {
        builder.append(para).append("\n")
    }

    /**
     * add a heading
     */
    fun appendHeading(title: String, level: Int = 1) {
        builder.append(TextUtils2.repeatWithSeparator("#", level)).append(" ").append(title).append("\n")
    }

    /**
     * Add a list item, indented by [indent] spaces
     */
    fun appendListItem(item: String, indent: Int = 0) {
        builder.append(" ".repeat(indent)).append("- ").append(item).append("\n")
    }

    /**
     * Returns the built text
     */
    override fun toString(): String {
        return builder.toString()
    }
}
