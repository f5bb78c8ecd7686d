package app.util

import android.content.Context

/**
 * The ways items can be shared or exported, in the groups of the share dialog
 * ([ShareDialogs]): 1 = as content (text, app link), 2 = as file, 3 = other.
 */
object ShareOptions {

    enum class ShareOption(val label: String, val group: Int, val basic: Boolean) {
        /** The user's own choice; listed by the dialog itself. */
        CUSTOM("Custom", 0, true),
        TEXT("Text", 1, true),
        APPLINK("App link", 1, false),
        GPX("GPX file", 2, true),
        KML("KML file", 2, true),
        KMZ("KMZ file", 2, false),
        CSV("CSV file", 2, false),
        GEOJSON("GeoJSON file", 2, false),
        GEO_URI("Open in another app", 3, false)
    }

    /** All options of [group]. */
    fun fullOptions(group: Int): List<ShareOption> = ShareOption.entries.filter { it.group == group }

    /** The most used options of [group]. */
    fun basicOptions(group: Int): List<ShareOption> = ShareOption.entries.filter { it.group == group && it.basic }

    fun label(ctx: Context, option: ShareOption): String = option.label
}
