package app.routing;

/** Resource ids (fields point at the app's R). */
public abstract class RouteLayouts {
    public static int labelButton = com.miberen.mapapp.R.layout.label_button;
    public static int routeTypeButton = com.miberen.mapapp.R.layout.route_type_button;
}
