/*
 * Holds drawable ids. Field names are camel case where the resource is snake case, as
 * layerSuggestions reads layer_suggestions, and route here is a drawable id, unlike
 * StringRes.route.
 */
package app.res;

/** Resource ids (fields point at the app's R). */
public abstract class DrawableRes {
    public static int drag_handle = com.miberen.mapapp.R.drawable.drag_handle;
    public static int favorite_active = com.miberen.mapapp.R.drawable.favorite_active;
    public static int favorite_inactive = com.miberen.mapapp.R.drawable.favorite_inactive;
    public static int layerSuggestions = com.miberen.mapapp.R.drawable.layer_suggestions;
    public static int route = com.miberen.mapapp.R.drawable.route;
}
