/*
 * Holds drawable ids for worldMap and four suffixed variants. Each field's camel-case suffix maps
 * to a lower-case resource suffix, as worldMapNE reads world_map_ne.
 */
package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class DrawableIds {
    public static int worldMap = com.miberen.mapapp.R.drawable.world_map;
    public static int worldMapNE = com.miberen.mapapp.R.drawable.world_map_ne;
    public static int worldMapNW = com.miberen.mapapp.R.drawable.world_map_nw;
    public static int worldMapSE = com.miberen.mapapp.R.drawable.world_map_se;
    public static int worldMapSW = com.miberen.mapapp.R.drawable.world_map_sw;
}
