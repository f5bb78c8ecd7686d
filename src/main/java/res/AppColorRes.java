package res;

/** Resource ids (fields point at the app's R). */
public abstract class AppColorRes {
    public static int axis_label = com.miberen.mapapp.R.color.axis_label;
    public static int axis_line = com.miberen.mapapp.R.color.axis_line;
    public static int marker_label_bg = com.miberen.mapapp.R.color.marker_label_bg;
    public static int marker_label_text = com.miberen.mapapp.R.color.marker_label_text;
}
