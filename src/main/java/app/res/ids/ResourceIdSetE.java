/*
 * Holds layout ids, although most field names end in View. Each resource is named with a value_
 * prefix except webViewLayout's, which is web_view_layout. Field and resource names differ, as
 * compassScaleView reads value_compass_scale.
 */
package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class ResourceIdSetE {
    public static int compassView = com.miberen.mapapp.R.layout.value_compass;
    public static int directionView = com.miberen.mapapp.R.layout.value_direction;
    public static int compassScaleView = com.miberen.mapapp.R.layout.value_compass_scale;
    public static int labelView = com.miberen.mapapp.R.layout.value_label;
    public static int labelWithBottomLeftTextView = com.miberen.mapapp.R.layout.value_label_bottom_left_text;
    public static int numericCompassView = com.miberen.mapapp.R.layout.value_numeric_compass;
    public static int valueLabelView = com.miberen.mapapp.R.layout.value_value_label;
    public static int multilineLabelView = com.miberen.mapapp.R.layout.value_multiline_label;
    public static int webViewLayout = com.miberen.mapapp.R.layout.web_view_layout;
}
