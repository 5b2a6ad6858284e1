// Plain stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate, since the real
// library can't run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a target and, unless NaN, a zoom. Made by {@link CameraUpdateFactory}. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
