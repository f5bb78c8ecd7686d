package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class LayerConstants {
    public static abstract class LayerIds {
        public static int AU_VIC_TOPO = com.miberen.mapapp.R.string.AU_VIC_TOPO;
    }
}
