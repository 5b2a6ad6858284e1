// Plain stand-in for Google Maps' com.google.android.gms.maps.MapFragment, since the real library
// can't run here.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment holding one map. Nothing is rendered: its view is a plain light green-grey panel
 * where the map would be.
 */
@SuppressWarnings("deprecation")
public class MapFragment extends Fragment {

    private static final int PLACEHOLDER_COLOR = Color.rgb(0xD8, 0xE2, 0xD6);

    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(PLACEHOLDER_COLOR);
        return view;
    }

    /** Hands this fragment's map to the callback on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            return;
        }
        // Posted at once with a map that never loads, while the real fragment waits until its map
        // is ready.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
