/*
 * Exposes string resource ids from the app's R as static int fields of package layers. Each field
 * holds an int id, not the text, and is read when LayerIds is first loaded. The fields are not
 * final, so a write to one changes it for every later reader.
 */
package layers;

/** Resource ids (fields point at the app's R). */
public abstract class LayerIds {
    /**
     * Field names match their R entries as they stand, except where noted on the field.
     */
    public static int AUS_BASE_MAP_TILE = com.miberen.mapapp.R.string.AUS_BASE_MAP_TILE;
    public static int AUS_BASE_MAP_WMTS = com.miberen.mapapp.R.string.AUS_BASE_MAP_WMTS;
    public static int AU_WA_TOPO = com.miberen.mapapp.R.string.AU_WA_TOPO;
    public static int GA_BASE_MAP_LAYER_INFO = com.miberen.mapapp.R.string.GA_BASE_MAP_LAYER_INFO;
    public static int GA_TOPO_LAYER_INFO = com.miberen.mapapp.R.string.GA_TOPO_LAYER_INFO;
    public static int NATMAP_100K = com.miberen.mapapp.R.string.NATMAP_100K;
    public static int NSW_BASE_MAP = com.miberen.mapapp.R.string.NSW_BASE_MAP;
    public static int NSW_IMAGERY = com.miberen.mapapp.R.string.NSW_IMAGERY;
    public static int NSW_LAYER_INFO = com.miberen.mapapp.R.string.NSW_LAYER_INFO;
    public static int NSW_LPI_LAYER_INFO = com.miberen.mapapp.R.string.NSW_LPI_LAYER_INFO;
    public static int NSW_LPI_MAP = com.miberen.mapapp.R.string.NSW_LPI_MAP;
    public static int NSW_TOPO = com.miberen.mapapp.R.string.NSW_TOPO;
    public static int NTLIS_LAYER_INFO = com.miberen.mapapp.R.string.NTLIS_LAYER_INFO;
    public static int NTLIS_WMS = com.miberen.mapapp.R.string.NTLIS_WMS;
    public static int QUEENSLAND_AERIAL = com.miberen.mapapp.R.string.QUEENSLAND_AERIAL;
    public static int QUEENSLAND_BASEMAP = com.miberen.mapapp.R.string.QUEENSLAND_BASEMAP;
    public static int QUEENSLAND_BASEMAP_INFO = com.miberen.mapapp.R.string.QUEENSLAND_BASEMAP_INFO;
    /**
     * These last three fields use the camel-case names of their R entries.
     */
    public static int ausHydrology = com.miberen.mapapp.R.string.ausHydrology;
    public static int natMapTopo = com.miberen.mapapp.R.string.natMapTopo;
    public static int natMapTopoAttribution = com.miberen.mapapp.R.string.natMapTopoAttribution;
}
