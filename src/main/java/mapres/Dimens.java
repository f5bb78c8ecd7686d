/*
 * Static fields holding dimension resource ids from the app's R: the label bubble and text sizes
 * and the marker stroke widths.
 */
package mapres;

/** Resource ids (fields point at the app's R). */
public abstract class Dimens {
    public static int label_bubble_size = com.miberen.mapapp.R.dimen.label_bubble_size;
    public static int label_text_size = com.miberen.mapapp.R.dimen.label_text_size;
    public static int marker_stroke = com.miberen.mapapp.R.dimen.marker_stroke;
    public static int marker_stroke_selected = com.miberen.mapapp.R.dimen.marker_stroke_selected;
}
