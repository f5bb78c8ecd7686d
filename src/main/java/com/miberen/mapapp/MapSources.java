/*
 * Groups string resource ids from the generated R class in a nested LayerIds holder, read as
 * MapSources.LayerIds. It is kept apart from the LayerIds class nested in LayerConstants.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class MapSources {
    public static abstract class LayerIds {
        /**
         * The fields ending in _INFO name a second string resource beside the one with the same
         * name minus that suffix, for example GET_LOST_25K and GET_LOST_25K_INFO.
         */
        public static int GEOLOGY_AUS = com.miberen.mapapp.R.string.GEOLOGY_AUS;
        public static int GEOLOGY_AUS_INFO = com.miberen.mapapp.R.string.GEOLOGY_AUS_INFO;
        public static int GET_LOST = com.miberen.mapapp.R.string.GET_LOST;
        public static int GET_LOST_25K = com.miberen.mapapp.R.string.GET_LOST_25K;
        public static int GET_LOST_25K_INFO = com.miberen.mapapp.R.string.GET_LOST_25K_INFO;
        public static int GET_LOST_INFO = com.miberen.mapapp.R.string.GET_LOST_INFO;
        public static int southAustraliaBaseMapSource = com.miberen.mapapp.R.string.southAustraliaBaseMapSource;
        public static int southAustraliaImagery = com.miberen.mapapp.R.string.southAustraliaImagery;
        public static int southAustraliaImagerySource = com.miberen.mapapp.R.string.southAustraliaImagerySource;
        public static int southAustraliaStreet = com.miberen.mapapp.R.string.southAustraliaStreet;
        public static int southAustraliaTopo = com.miberen.mapapp.R.string.southAustraliaTopo;
    }
}
