/*
 * Defines the column kinds an export can contain, two fixed orderings of them and their header
 * labels. CsvWaypointExporter takes positionColumns and columnLabel to build its header and rows.
 */
package app.gpx

import android.content.Context
import com.miberen.mapapp.R

object ExportColumns {

    enum class ExportColumn {
        Name,
        Description,
        Latitude,
        Longitude,
        Altitude,
        Time,
        IconId,
        UTM
    }

    /**
     * Every constant, in declaration order.
     */
    val allColumns = arrayOf(
        ExportColumn.Name,
        ExportColumn.Description,
        ExportColumn.Latitude,
        ExportColumn.Longitude,
        ExportColumn.Altitude,
        ExportColumn.Time,
        ExportColumn.IconId,
        ExportColumn.UTM
    )

    /**
     * Only the position fields, and this order is the column order of the CSV output.
     */
    val positionColumns = arrayOf(
        ExportColumn.Latitude,
        ExportColumn.Longitude,
        ExportColumn.Altitude,
        ExportColumn.Time
    )

    /**
     * Labels come from string resources through the given context, so they follow the app's
     * locale, while IconId and UTM return fixed text. The when is exhaustive over the enum, so a
     * new constant needs a branch here before the code compiles.
     */
    fun columnLabel(ctx: Context, column: ExportColumn): String {
        return when (column) {
            ExportColumn.Name -> ctx.getString(R.string.menu_title)
            ExportColumn.Description -> ctx.getString(R.string.menu_description)
            ExportColumn.Latitude -> ctx.getString(R.string.menu_latitude)
            ExportColumn.Longitude -> ctx.getString(R.string.menu_longitude)
            ExportColumn.Altitude -> ctx.getString(R.string.menu_altitude)
            ExportColumn.Time -> ctx.getString(R.string.menu_time)
            ExportColumn.IconId -> "IconId"
            ExportColumn.UTM -> "UTM"
        }
    }
}
