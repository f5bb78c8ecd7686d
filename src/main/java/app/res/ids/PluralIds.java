/*
 * Holds plurals ids. The platform reads such resources with a count, through
 * Resources.getQuantityString rather than getString.
 */
package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class PluralIds {
    public static int arcs = com.miberen.mapapp.R.plurals.arcs;
    public static int multiPolygons = com.miberen.mapapp.R.plurals.multiPolygons;
    public static int nodes = com.miberen.mapapp.R.plurals.nodes;
    public static int paths = com.miberen.mapapp.R.plurals.paths;
    public static int polygons = com.miberen.mapapp.R.plurals.polygons;
}
