package mapres;

/** Resource ids (fields point at the app's R). */
public abstract class Colors {
    public static int marker_outline = com.miberen.mapapp.R.color.marker_outline;
    public static int route_line = com.miberen.mapapp.R.color.route_line;
    public static int route_selected = com.miberen.mapapp.R.color.route_selected;
}
