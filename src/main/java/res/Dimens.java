/*
 * Keeps dimension ids, each copied from the R.dimen entry of the same name at class
 * initialization, so reading a field gives an id, not a size.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class Dimens {
    public static int labelPadding = com.miberen.mapapp.R.dimen.labelPadding;
    public static int labelSpacing = com.miberen.mapapp.R.dimen.labelSpacing;
    public static int lineWidth = com.miberen.mapapp.R.dimen.lineWidth;
    /**
     * nodeRadius and nodeStrokeWidth are separate entries, so radius and stroke width come from
     * different resources.
     */
    public static int nodeRadius = com.miberen.mapapp.R.dimen.nodeRadius;
    public static int nodeStrokeWidth = com.miberen.mapapp.R.dimen.nodeStrokeWidth;
    public static int paletteSpacing = com.miberen.mapapp.R.dimen.paletteSpacing;
    public static int searchHitPadding = com.miberen.mapapp.R.dimen.searchHitPadding;
    public static int searchLabelSize = com.miberen.mapapp.R.dimen.searchLabelSize;
    public static int searchMarkerSize = com.miberen.mapapp.R.dimen.searchMarkerSize;
    public static int selectionMarkerSize = com.miberen.mapapp.R.dimen.selectionMarkerSize;
    public static int waypoint_overlay_size = com.miberen.mapapp.R.dimen.waypoint_overlay_size;
}
