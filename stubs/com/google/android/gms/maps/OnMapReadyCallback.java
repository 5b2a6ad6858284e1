// Plain stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback, since the real
// library can't run here.
package com.google.android.gms.maps;

/** Told when a map is ready to use. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
