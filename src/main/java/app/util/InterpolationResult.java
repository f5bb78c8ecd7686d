package app.util;

import geo.GeoPoint;

/**
 * A point interpolated on a path (see PathInterpolator, TimeInterpolator): position and direction,
 * distance along the path, time, and the speed, accuracy and elevation there when known.
 * Reused between calls to save allocations.
 */
public class InterpolationResult {

    private final GeoPoint point = new GeoPoint(0.0, 0.0);
    private double bearing;
    private double distance;
    private long time;
    private boolean timeSet;
    private boolean valid;
    private double speed;
    private boolean speedSet;
    private float accuracy;
    private boolean accuracySet;
    private double elevation;
    private boolean elevationSet;
    private double acceleration;

    public GeoPoint getPoint() {
        return point;
    }

    /** The interpolated position (same as {@link #getPoint()}). */
    public GeoPoint getPosition() {
        return point;
    }

    /** Sets the position and the direction of the path there (degrees). */
    public void setPosition(double lat, double lon, double bearing) {
        point.setLatLon(lat, lon);
        this.bearing = bearing;
    }

    public double getBearing() {
        return bearing;
    }

    /** Distance along the path in meters. */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getPathDistance() {
        return distance;
    }

    public void setPathDistance(double distance) {
        this.distance = distance;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
        this.timeSet = true;
    }

    public boolean isTimeSet() {
        return timeSet;
    }

    public void setTimeSet(boolean timeSet) {
        this.timeSet = timeSet;
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /** Speed in m/s. */
    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public boolean isSpeedSet() {
        return speedSet;
    }

    public void setSpeedSet(boolean speedSet) {
        this.speedSet = speedSet;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public boolean isAccuracySet() {
        return accuracySet;
    }

    public void setAccuracySet(boolean accuracySet) {
        this.accuracySet = accuracySet;
    }

    /** Elevation in meters. */
    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public boolean hasElevation() {
        return elevationSet;
    }

    public boolean getHasElevation() {
        return elevationSet;
    }

    public void setElevationSet(boolean elevationSet) {
        this.elevationSet = elevationSet;
    }

    /** Acceleration in m/s². */
    public double getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(double acceleration) {
        this.acceleration = acceleration;
    }
}
