/*
 * Holds static string resource ids from the generated R class, one per field, for code that reads
 * them by name from this abstract holder. Most fields keep the resource's own name.
 * exportActionLabel, exportAltActionLabel and moduleInstalledMsg are camelCase, and their
 * resources use the same spelling.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class MapAppStrings {
    public static int added_layer = com.miberen.mapapp.R.string.added_layer;
    public static int bulk_download_failed = com.miberen.mapapp.R.string.bulk_download_failed;
    /**
     * The four cache_root fields and select_cache_root, set_cache_root name related string
     * resources that share the cache_root part of their names.
     */
    public static int cache_root_confirm = com.miberen.mapapp.R.string.cache_root_confirm;
    public static int cache_root_hint = com.miberen.mapapp.R.string.cache_root_hint;
    public static int cache_root_unavailable_msg = com.miberen.mapapp.R.string.cache_root_unavailable_msg;
    public static int cache_root_unavailable_title = com.miberen.mapapp.R.string.cache_root_unavailable_title;
    public static int confirm_cancel_bulk_download = com.miberen.mapapp.R.string.confirm_cancel_bulk_download;
    public static int exit = com.miberen.mapapp.R.string.exit;
    public static int exportActionLabel = com.miberen.mapapp.R.string.exportActionLabel;
    public static int exportAltActionLabel = com.miberen.mapapp.R.string.exportAltActionLabel;
    /**
     * The iab_title and iab_unavailable_msg pair, like low_space_title and low_space_msg, match a
     * _title resource with a _msg resource of the same prefix.
     */
    public static int iab_title = com.miberen.mapapp.R.string.iab_title;
    public static int iab_unavailable_msg = com.miberen.mapapp.R.string.iab_unavailable_msg;
    public static int later = com.miberen.mapapp.R.string.later;
    public static int layers = com.miberen.mapapp.R.string.layers;
    public static int low_space_msg = com.miberen.mapapp.R.string.low_space_msg;
    public static int low_space_title = com.miberen.mapapp.R.string.low_space_title;
    public static int moduleInstalledMsg = com.miberen.mapapp.R.string.moduleInstalledMsg;
    /**
     * The no and yes fields hold ids of string resources, not boolean values.
     */
    public static int no = com.miberen.mapapp.R.string.no;
    public static int preparing_cache = com.miberen.mapapp.R.string.preparing_cache;
    public static int proceed = com.miberen.mapapp.R.string.proceed;
    public static int restart_now = com.miberen.mapapp.R.string.restart_now;
    public static int restart_required = com.miberen.mapapp.R.string.restart_required;
    public static int select_cache_root = com.miberen.mapapp.R.string.select_cache_root;
    public static int send_link_to_friend = com.miberen.mapapp.R.string.send_link_to_friend;
    public static int set_cache_root = com.miberen.mapapp.R.string.set_cache_root;
    public static int share = com.miberen.mapapp.R.string.share;
    public static int system_check = com.miberen.mapapp.R.string.system_check;
    public static int unsupported_action = com.miberen.mapapp.R.string.unsupported_action;
    public static int yes = com.miberen.mapapp.R.string.yes;
}
