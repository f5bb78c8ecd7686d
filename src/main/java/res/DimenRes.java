/*
 * Holds dimension resource ids as public static fields, read from R.dimen when the class is
 * initialized; callers still need Resources to turn an id into a size. The fields are not final,
 * so they are not constant expressions and cannot serve as case labels in a Java switch.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class DimenRes {
    /**
     * The upper-case name matches the R entry as spelled there, so the reference compiles only
     * while that entry keeps this exact case.
     */
    public static int DRAWABLE_PADDING = com.miberen.mapapp.R.dimen.DRAWABLE_PADDING;
    public static int ahsd_handle_length = com.miberen.mapapp.R.dimen.ahsd_handle_length;
    public static int ahsd_stroke_width = com.miberen.mapapp.R.dimen.ahsd_stroke_width;
    public static int bottomSheetTextSize = com.miberen.mapapp.R.dimen.bottomSheetTextSize;
    public static int datetime_picker_font_size = com.miberen.mapapp.R.dimen.datetime_picker_font_size;
    public static int dialogPadding = com.miberen.mapapp.R.dimen.dialogPadding;
    public static int gestureEdgeMargin = com.miberen.mapapp.R.dimen.gestureEdgeMargin;
    public static int labelTextSize = com.miberen.mapapp.R.dimen.labelTextSize;
    public static int lineGap = com.miberen.mapapp.R.dimen.lineGap;
    public static int lineOffset = com.miberen.mapapp.R.dimen.lineOffset;
    public static int margin_default = com.miberen.mapapp.R.dimen.margin_default;
    public static int padding = com.miberen.mapapp.R.dimen.padding;
    public static int padding_medium = com.miberen.mapapp.R.dimen.padding_medium;
    public static int seekbar_line_width = com.miberen.mapapp.R.dimen.seekbar_line_width;
    public static int seekbar_thumb_radius = com.miberen.mapapp.R.dimen.seekbar_thumb_radius;
    public static int stripeDefault = com.miberen.mapapp.R.dimen.stripeDefault;
    /**
     * strokeWidth here and stroke_width in AppDimenRes read two differently named R entries, so
     * they are separate ids.
     */
    public static int strokeWidth = com.miberen.mapapp.R.dimen.strokeWidth;
    public static int text_size_small = com.miberen.mapapp.R.dimen.text_size_small;
    public static int text_size_small_smallest = com.miberen.mapapp.R.dimen.text_size_small_smallest;
    public static int vert_line_width = com.miberen.mapapp.R.dimen.vert_line_width;
}
