/*
 * Holds 15 string ids as non-final static ints, each field named exactly like its resource.
 * Fourteen follow the epsg_ pattern and one, crs_100000, does not. Fields are ordered by name as
 * text, not by number, so epsg_25830 comes before epsg_3006.
 */
package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class CrsStrings {
    public static int crs_100000 = com.miberen.mapapp.R.string.crs_100000;
    public static int epsg_2180 = com.miberen.mapapp.R.string.epsg_2180;
    public static int epsg_2193 = com.miberen.mapapp.R.string.epsg_2193;
    public static int epsg_2263 = com.miberen.mapapp.R.string.epsg_2263;
    public static int epsg_25830 = com.miberen.mapapp.R.string.epsg_25830;
    public static int epsg_25831 = com.miberen.mapapp.R.string.epsg_25831;
    public static int epsg_25832 = com.miberen.mapapp.R.string.epsg_25832;
    public static int epsg_25833 = com.miberen.mapapp.R.string.epsg_25833;
    public static int epsg_3006 = com.miberen.mapapp.R.string.epsg_3006;
    public static int epsg_32118 = com.miberen.mapapp.R.string.epsg_32118;
    public static int epsg_3347 = com.miberen.mapapp.R.string.epsg_3347;
    public static int epsg_3348 = com.miberen.mapapp.R.string.epsg_3348;
    public static int epsg_3395 = com.miberen.mapapp.R.string.epsg_3395;
    public static int epsg_3978 = com.miberen.mapapp.R.string.epsg_3978;
    public static int epsg_4326 = com.miberen.mapapp.R.string.epsg_4326;
}
