/*
 * Fields are plain static ints, not constants, so they are read at class initialization and cannot
 * serve as switch case labels. The nested DimenRes shares its simple name with the top-level
 * app.res.DimenRes.
 */
package app.res;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static int wizard_title_input = com.miberen.mapapp.R.string.wizard_title_input;
    public static abstract class DimenRes {
        public static int labelTextSize = com.miberen.mapapp.R.dimen.labelTextSize;
        public static int marginEdge = com.miberen.mapapp.R.dimen.marginEdge;
        public static int marginTop = com.miberen.mapapp.R.dimen.marginTop;
        public static int padding = com.miberen.mapapp.R.dimen.padding;
        public static int strokeThin = com.miberen.mapapp.R.dimen.strokeThin;
        public static int strokeWide = com.miberen.mapapp.R.dimen.strokeWide;
    }
}
