package res;

/** Resource ids (fields point at the app's R). */
public abstract class ColorRes {
    /**
     * Gathers color resource ids in public static fields, each read from R.color when the class is
     * initialized. The abstract class has no instance members, so callers only read the fields
     * statically. Because the fields are not final, they are not compile-time constants, so Java
     * code cannot use them as switch case labels or annotation values.
     */
    public static int BACKGROUND = com.miberen.mapapp.R.color.BACKGROUND;
    public static int SELECTED_BACKGROUND = com.miberen.mapapp.R.color.SELECTED_BACKGROUND;
    public static int SELECTED_TEXT = com.miberen.mapapp.R.color.SELECTED_TEXT;
    public static int TEXT = com.miberen.mapapp.R.color.TEXT;
    public static int bubble_circle_default = com.miberen.mapapp.R.color.bubble_circle_default;
    public static int colorAccent = com.miberen.mapapp.R.color.colorAccent;
    public static int colorControlActivated = com.miberen.mapapp.R.color.colorControlActivated;
    public static int colorControlHighlight = com.miberen.mapapp.R.color.colorControlHighlight;
    public static int colorControlNormal = com.miberen.mapapp.R.color.colorControlNormal;
    /**
     * Field name and R entry match in full here, prefix included, so renaming the resource means
     * changing this reference too.
     */
    public static int com_miberen_mapapp_lightsteelblue = com.miberen.mapapp.R.color.com_miberen_mapapp_lightsteelblue;
    public static int gray = com.miberen.mapapp.R.color.gray;
    public static int labelFill = com.miberen.mapapp.R.color.labelFill;
    public static int light_grey = com.miberen.mapapp.R.color.light_grey;
    public static int paletteBorder = com.miberen.mapapp.R.color.paletteBorder;
    public static int profileLineColor = com.miberen.mapapp.R.color.profileLineColor;
    public static int progressRemain = com.miberen.mapapp.R.color.progressRemain;
    public static int thumb_outline = com.miberen.mapapp.R.color.thumb_outline;
    /**
     * tileFailed, tileLoaded and tilePending read three separate R entries, so each state keeps
     * its own id.
     */
    public static int tileFailed = com.miberen.mapapp.R.color.tileFailed;
    public static int tileLoaded = com.miberen.mapapp.R.color.tileLoaded;
    public static int tilePending = com.miberen.mapapp.R.color.tilePending;
    public static int trackColor = com.miberen.mapapp.R.color.trackColor;
    public static int warning = com.miberen.mapapp.R.color.warning;
}
