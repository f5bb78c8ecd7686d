/*
 * Keeps color ids read from the same-named R.color entries at class initialization; assigning one
 * of these fields changes only this class's copy, not R.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class Colors {
    public static int nodeNormal = com.miberen.mapapp.R.color.nodeNormal;
    public static int nodeSelected = com.miberen.mapapp.R.color.nodeSelected;
    public static int searchHighlightFill = com.miberen.mapapp.R.color.searchHighlightFill;
    public static int searchHighlightStroke = com.miberen.mapapp.R.color.searchHighlightStroke;
    public static int searchLabel = com.miberen.mapapp.R.color.searchLabel;
    public static int trackedDevice = com.miberen.mapapp.R.color.trackedDevice;
}
