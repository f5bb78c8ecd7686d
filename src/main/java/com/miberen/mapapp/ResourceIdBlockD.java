/*
 * Holds three numeric resource ids as public static int literal fields.
 */
package com.miberen.mapapp;

/**
 * Resource identifiers.
 */
public abstract class ResourceIdBlockD {
    public static int res2131820544 = 2131820544;
    public static int res2131820545 = 2131820545;
    public static int res2131820550 = 2131820550;
}
