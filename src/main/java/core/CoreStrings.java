/*
 * Copies app string resource ids into static fields. The class shares its simple name with
 * coreres.CoreStrings, which holds other fields, so the package has to be chosen on import.
 */
package core;

/** Resource ids (fields point at the app's R). */
public abstract class CoreStrings {
    public static int app_name = com.miberen.mapapp.R.string.app_name;
    public static int bing_aerial = com.miberen.mapapp.R.string.bing_aerial;
    public static int bing_road = com.miberen.mapapp.R.string.bing_road;
    public static int esri_aerial = com.miberen.mapapp.R.string.esri_aerial;
    public static int esri_street = com.miberen.mapapp.R.string.esri_street;
    public static int esri_topo = com.miberen.mapapp.R.string.esri_topo;
}
