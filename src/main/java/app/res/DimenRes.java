/*
 * Holds dimension ids as non-final static ints set at class initialization. app.res.dimen.DimenRes
 * and the nested app.res.AppRes.DimenRes share this simple name, so code using two of them must
 * qualify one.
 */
package app.res;

/** Resource ids (fields point at the app's R). */
public abstract class DimenRes {
    public static int arrowIconSize = com.miberen.mapapp.R.dimen.arrowIconSize;
    public static int compassPadding = com.miberen.mapapp.R.dimen.compassPadding;
    public static int contourWidth = com.miberen.mapapp.R.dimen.contourWidth;
    public static int highlightWidth = com.miberen.mapapp.R.dimen.highlightWidth;
    public static int iconSize = com.miberen.mapapp.R.dimen.iconSize;
    public static int labelOffset = com.miberen.mapapp.R.dimen.labelOffset;
    public static int lineWidth = com.miberen.mapapp.R.dimen.lineWidth;
    public static int maxAccuracy = com.miberen.mapapp.R.dimen.maxAccuracy;
    public static int maxHeadingRadius = com.miberen.mapapp.R.dimen.maxHeadingRadius;
    public static int strokeWidth = com.miberen.mapapp.R.dimen.strokeWidth;
    public static int touchSlop = com.miberen.mapapp.R.dimen.touchSlop;
}
