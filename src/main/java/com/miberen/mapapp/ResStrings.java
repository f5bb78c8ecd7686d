/*
 * Static int fields that copy string resource ids from the app's R class, each field named exactly
 * like its resource, so callers can reach the strings through this holder.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class ResStrings {
    /**
     * Being non-final, these fields are not compile-time constants and cannot serve as switch case
     * labels.
     */
    public static int apply_filter = com.miberen.mapapp.R.string.apply_filter;
    public static int are_you_sure = com.miberen.mapapp.R.string.are_you_sure;
    public static int ast_lyrs = com.miberen.mapapp.R.string.ast_lyrs;
    public static int comp_maps_ttl = com.miberen.mapapp.R.string.comp_maps_ttl;
    public static int del = com.miberen.mapapp.R.string.del;
    public static int flt_dlg_ttl = com.miberen.mapapp.R.string.flt_dlg_ttl;
    public static int hddn_lyrs = com.miberen.mapapp.R.string.hddn_lyrs;
    public static int ov_lyrs = com.miberen.mapapp.R.string.ov_lyrs;
    public static int scoped_storage_opt = com.miberen.mapapp.R.string.scoped_storage_opt;
    public static int ttl_more = com.miberen.mapapp.R.string.ttl_more;
}
