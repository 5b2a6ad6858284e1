// Plain stand-in for Google Maps' com.google.android.gms.maps.model.Circle, since the real library
// can't run here.
package com.google.android.gms.maps.model;

/** A circle on a map, made from {@link CircleOptions}. */
public final class Circle {

    private final LatLng center;
    private final double radius;

    /**
     * Only the centre and radius are kept, and stroke and fill are dropped.
     */
    public Circle(CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }
}
