/*
 * Holds eight string ids as non-final static ints read at class initialization. Each field has the
 * same name as its string resource, so a search for either name finds both.
 */
package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class MapFormatStrings {
    public static int garmin = com.miberen.mapapp.R.string.garmin;
    public static int gdalGeneric = com.miberen.mapapp.R.string.gdalGeneric;
    public static int geopdf = com.miberen.mapapp.R.string.geopdf;
    public static int geotiff = com.miberen.mapapp.R.string.geotiff;
    public static int kmz = com.miberen.mapapp.R.string.kmz;
    public static int mapsforge = com.miberen.mapapp.R.string.mapsforge;
    public static int mbtiles = com.miberen.mapapp.R.string.mbtiles;
    public static int ozi = com.miberen.mapapp.R.string.ozi;
}
