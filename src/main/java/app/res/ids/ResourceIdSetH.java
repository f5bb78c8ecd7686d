/*
 * Holds string ids as non-final static ints, mostly named after their resources. Some are renamed:
 * stringShapes reads drawer_shapes, and featureCollections reads feature_collections.
 */
package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class ResourceIdSetH {
    /**
     * GPX_CREATOR and gpxCreator both read gpx_creator, so either field gives the same id.
     */
    public static int GPX_CREATOR = com.miberen.mapapp.R.string.gpx_creator;
    public static int app_name = com.miberen.mapapp.R.string.app_name;
    public static int batteryOptimizationRequest = com.miberen.mapapp.R.string.batteryOptimizationRequest;
    public static int contactEmailUser = com.miberen.mapapp.R.string.contactEmailUser;
    public static int emptyOverlayLabel = com.miberen.mapapp.R.string.emptyOverlayLabel;
    public static int feature = com.miberen.mapapp.R.string.feature;
    public static int gpxCreator = com.miberen.mapapp.R.string.gpx_creator;
    public static int graticuleLabel = com.miberen.mapapp.R.string.graticuleLabel;
    /**
     * multi_polygon and multipolygon read two different resources despite their similar names.
     */
    public static int multi_polygon = com.miberen.mapapp.R.string.multi_polygon;
    public static int multipolygon = com.miberen.mapapp.R.string.multipolygon;
    public static int nominatimSourceName = com.miberen.mapapp.R.string.nominatimSourceName;
    public static int openSettings = com.miberen.mapapp.R.string.openSettings;
    public static int relativePositionSourceName = com.miberen.mapapp.R.string.relativePositionSourceName;
    public static int shapes = com.miberen.mapapp.R.string.shapes;
    /**
     * The three menu fields read resources with a menu_ prefix and snake-case names.
     */
    public static int menuGroupPremiumMaps = com.miberen.mapapp.R.string.menu_group_premium_maps;
    public static int menuImportGeopdf = com.miberen.mapapp.R.string.menu_import_geopdf;
    public static int menuImportGeotiff = com.miberen.mapapp.R.string.menu_import_geotiff;
    public static int stringShapes = com.miberen.mapapp.R.string.drawer_shapes;
    public static int featureCollections = com.miberen.mapapp.R.string.feature_collections;
    public static int zoomOutOfRange = com.miberen.mapapp.R.string.zoomOutOfRange;
}
