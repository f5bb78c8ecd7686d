package app.util

import android.content.Context
import geo.GeoPoint2

/*
 * The extensions of NavigationIntents.kt as plain functions: `openInGeoApp(point, ctx)`.
 * Nothing happens without a context.
 */

fun openInGeoApp(point: GeoPoint2, ctx: Context?) {
    ctx?.let { point.openInGeoApp(it) }
}

fun openInGoogleNavigation(point: GeoPoint2, ctx: Context?) {
    ctx?.let { point.openInGoogleNavigation(it) }
}

fun openInStreetView(point: GeoPoint2, ctx: Context?) {
    ctx?.let { point.openInStreetView(it) }
}
