/*
 * Exposes two resource ids as public static ints, one a literal and one read from R.
 */
package com.miberen.mapapp;

/**
 * Resource identifiers.
 */
public abstract class ResourceIdBlockB {

    public static int res2131689472 = 2131689472;
    public static int icLauncher = com.miberen.mapapp.R.mipmap.ic_launcher;
}
