/*
 * Exposes seven dimension resource ids of the app's R class as static int fields, whose values are
 * read when this class is first initialized.
 */
package appres;

/** Resource ids (fields point at the app's R). */
public abstract class DimenRes {
    /**
     * These are ids, not sizes; a Resources lookup such as getDimensionPixelSize turns each into
     * pixels for the device density.
     */
    public static int bbox_label_text_size = com.miberen.mapapp.R.dimen.bbox_label_text_size;
    public static int bbox_stroke_width = com.miberen.mapapp.R.dimen.bbox_stroke_width;
    public static int crosshair_arm_length = com.miberen.mapapp.R.dimen.crosshair_arm_length;
    public static int crosshair_edge_margin = com.miberen.mapapp.R.dimen.crosshair_edge_margin;
    public static int crosshair_gap = com.miberen.mapapp.R.dimen.crosshair_gap;
    public static int outlineWidth = com.miberen.mapapp.R.dimen.outlineWidth;
    public static int textSize = com.miberen.mapapp.R.dimen.textSize;
}
