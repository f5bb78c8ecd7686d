/*
 * Holds fixed latitude and longitude rectangles as static BoundingBox values, each built once
 * during class initialization from north, east, south and west limits passed in that order.
 * Callers read them through getters, through named accessors that return the same instances, or
 * through two public fields. Static blocks and field initializers run in textual order, so a field
 * that copies another box must come after the block that assigns it.
 */
package com.miberen.mapapp;

import geo.BoundingBox;

public abstract class BoundsPresets {

    public static final BoundingBox boundsOne;

    static {
        final double north = -9.133;
        final double east = 168.0;
        final double south = -55.05;
        final double west = 112.467;

        // The constructor takes north, east, south, west; here north (-9.133) is greater than
        // south (-55.05) and west (112.467) is less than east (168.0), as in every box below.
        boundsOne = new BoundingBox(north, east, south, west);
    }

    /**
     * This box is private, so callers reach it only through getBoundsTwo.
     */
    private static final BoundingBox boundsTwo;

    static {
        final double north = -8.661674050411422;
        final double east = 154.50990657522811;
        final double south = -44.628986884361275;
        final double west = 110.20820935636668;

        boundsTwo = new BoundingBox(north, east, south, west);
    }

    public static final BoundingBox boundsThree;
    static {
        final double north = -5.0;
        final double east = 158.0;
        final double south = -46.0;
        final double west = 110.0;

        boundsThree = new BoundingBox(north, east, south, west);
    }

    private static final BoundingBox boundsFour;
    static {
        final double north = -28.1193860936;
        final double east = 153.7870790125;
        final double south = -37.5132426536;
        final double west = 140.8126804525;

        boundsFour = new BoundingBox(north, east, south, west);
    }

    private static final BoundingBox boundsFive;
    static {
        final double north = -9.000000000000012;
        final double east = 163.0;
        final double south = -29.499999999999996;
        final double west = 137.0;

        // boundsFive must be assigned before queenslandBounds further down copies it; moving that
        // field above this block would leave it null.
        boundsFive = new BoundingBox(north, east, south, west);
    }

    /**
     * Every getter returns the same shared instance on each call rather than building a new box.
     */
    public static final BoundingBox getBoundsOne() {
        return boundsOne;
    }

    public static final BoundingBox getBoundsThree() {
        return boundsThree;
    }

    public static final BoundingBox getBoundsFour() {
        return boundsFour;
    }

    public static final BoundingBox getBoundsFive() {
        return boundsFive;
    }

    public static final BoundingBox getBoundsTwo() {
        return boundsTwo;
    }

    /** Australia (boundsOne). */
    public static BoundingBox australia() {
        // This returns the same object as getBoundsOne and the public boundsOne field.
        return boundsOne;
    }

    /** New South Wales (boundsFour). */
    public static BoundingBox nswBounds() {
        return boundsFour;
    }

    /** Queensland (boundsFive). */
    public static final BoundingBox queenslandBounds = boundsFive;

    /**
     * The arguments are positional in the same order: north -39.1, east 148.6, south -43.8, west
     * 143.5.
     */
    private static final BoundingBox tasmaniaBounds = new BoundingBox(-39.1, 148.6, -43.8, 143.5);

    /** Tasmania with its islands. */
    public static BoundingBox getTasmaniaBounds() {
        return tasmaniaBounds;
    }
}
