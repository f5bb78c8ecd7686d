/*
 * Predicate over a latitude, a longitude and a GeoPoint, returning whether an implementation
 * accepts them.
 */
package com.miberen.mapapp;

import geo.GeoPoint;

public interface GeoPointFilter {
   boolean accept(double lat, double lon, GeoPoint point);
}
