/*
 * Static helpers around GoogleMap and drawables: a synchronized bitmap cache keyed by resource id
 * and caller key, marker creation and visibility, camera moves, straight-line distances, and
 * buttons that open geo: intents in an external maps app. Every map method returns quietly when
 * the map is null, so callers may reach them before the map is ready.
 */
package app.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps, markers, camera moves and map intents shared by the list and details screens.
 */
public abstract class ImageLoader {
    private static final Map<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * Decodes a drawable once per resource id and key.
     */
    public static synchronized Bitmap getBitmap(Activity activity, int resId, String key) {
        // The key lets one resource be cached under several names; resource 42 with key "pin" is
        // stored as "42:pin".
        String cacheKey = resId + ":" + key;
        Bitmap bitmap = bitmaps.get(cacheKey);
        // With a null activity nothing is decoded, so only an already cached bitmap can come back.
        if (bitmap == null && activity != null) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
            // A failed decode stores null, which the next call treats as a miss and decodes again.
            bitmaps.put(cacheKey, bitmap);
        }
        return bitmap;
    }

    /**
     * Shows or hides the markers that are the keys of markerPositions.
     */
    public static void showMarkers(GoogleMap map, HashMap markerPositions, boolean visible) {
        if (map == null || markerPositions == null) {
            return;
        }
        // The keys must be Marker objects; the map's values are not read here.
        for (Object marker : markerPositions.keySet()) {
            ((Marker) marker).setVisible(visible);
        }
    }

    /**
     * Moves the camera over a named region; "taiwan" is the only one.
     */
    public static void moveToRegion(GoogleMap map, String region, boolean animate) {
        if (map == null || !"taiwan".equalsIgnoreCase(region)) {
            return;
        }
        moveCamera(map, 23.7, 120.96, 7, animate);
    }

    /**
     * The go button shows the point in a maps app; the nearby button searches post offices near it.
     */
    public static void setupMapButtons(final Activity activity, Button goButton, Button nearbyButton,
                                       final double lat, final double lng) {
        if (goButton != null) {
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The coordinates are captured when the listener is set, so later changes
                    // elsewhere do not move the target.
                    openMap(activity, "geo:" + lat + "," + lng + "?q=" + lat + "," + lng);
                }
            });
        }
        if (nearbyButton != null) {
            nearbyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The query text is percent-encoded so the non-ASCII characters survive
                    // Uri.parse.
                    openMap(activity, "geo:" + lat + "," + lng + "?q=" + Uri.encode("郵局"));
                }
            });
        }
    }

    private static void openMap(Activity activity, String uri) {
        try {
            // Failures such as no installed app handling geo: URIs are caught and only printed, so
            // the click then does nothing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the distance in metres, or -1 without a location.
     */
    public static double getDistance(Location location, double lat, double lng) {
        if (location == null) {
            return -1;
        }
        float[] results = new float[1];
        // distanceBetween writes the distance along the ellipsoid in metres into results[0]; a
        // longer array would also receive bearings, which are not needed here.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, results);
        return results[0];
    }

    /**
     * Adds a default pin tinted by hue, in degrees from 0 to 360 as BitmapDescriptorFactory takes
     * it, and returns it so callers can keep or hide it; null without a map.
     */
    public static Marker addMarker(GoogleMap map, double lat, double lng, String title, String snippet,
                                   boolean showInfoWindow, float hue) {
        if (map == null) {
            return null;
        }
        Marker marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .title(title)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.defaultMarker(hue)));
        if (showInfoWindow) {
            // Opening the info window at once shows the title and snippet without a tap.
            marker.showInfoWindow();
        }
        return marker;
    }

    public static void moveCamera(GoogleMap map, double lat, double lng, float zoom, boolean animate) {
        if (map == null) {
            return;
        }
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }
}
