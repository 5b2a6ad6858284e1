// Plain stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor, since the
// real library can't run here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: the default marker, the default marker tinted with a hue, or a bitmap. Made by
 * {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

    private final Float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(Float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    // The two getters below are not in the real library; they let a reader see which image this is.

    /** The hue given to defaultMarker(float), or null for the plain default marker or a bitmap. */
    public Float getHue() {
        return hue;
    }

    /** The bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
