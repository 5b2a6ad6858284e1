/*
 * Holds process-wide static state shared by the screens: the last location fix, the search radius
 * in km, a zoom level and a fix counter, plus the decimal format for distances. configureLocation
 * registers a listener for updates and seeds it with the newest known fix. When no provider has
 * one, it falls back to the coordinates saveState wrote to preferences, which savedLocation reads
 * back. configureMap only flips GoogleMap UI switches. The fields are plain statics without
 * synchronization.
 */
package app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.GoogleMap;

import java.text.DecimalFormat;

/**
 * Shared display formats and the location state of the list and details screens.
 */
public abstract class Formats {
    /**
     * At most two decimals: 2350 / 1000 shows "2.35", 640 shows "640".
     */
    public static final DecimalFormat distanceFormat = new DecimalFormat("#.##");

    /**
     * Null until some code sets it; saveState writes no coordinates and ItemSorter computes -1
     * distances while it stays null.
     */
    public static Location currentLocation;

    /**
     * Search distance in km; -1 means no limit.
     */
    public static int searchDistance = -1;

    public static int zoomLevel = 16;

    /**
     * Location updates received since the start.
     */
    public static int locationCount = 0;

    /**
     * Keeps the current location, and the search distance when asked, in the app's preferences.
     */
    public static void saveState(Activity activity, boolean keepDistance) {
        if (activity == null) {
            return;
        }
        if (currentLocation != null) {
            // Stored as the String.valueOf text of each double so savedLocation can parse it back
            // with Double.parseDouble.
            AppUtils.setPrefString(activity, "TW_MailBox_last_latitude", String.valueOf(currentLocation.getLatitude()));
            AppUtils.setPrefString(activity, "TW_MailBox_last_longitude", String.valueOf(currentLocation.getLongitude()));
        }
        if (keepDistance) {
            AppUtils.setPrefInt(activity, "TW_MailBox_search_distance", searchDistance);
        }
    }

    /**
     * Sets the map's UI switches: zoom controls, compass, map toolbar and my-location button.
     */
    public static void configureMap(Activity activity, GoogleMap map, boolean zoomControls,
                                    boolean compass, boolean toolbar, boolean myLocation) {
        if (activity == null || map == null) {
            return;
        }
        map.getUiSettings().setZoomControlsEnabled(zoomControls);
        map.getUiSettings().setCompassEnabled(compass);
        map.getUiSettings().setMapToolbarEnabled(toolbar);
        map.getUiSettings().setMyLocationButtonEnabled(myLocation);
    }

    /**
     * Without the fine location permission, asks for it with request code 2457. With it, feeds
     * location updates to the listener and hands it the last known fix, or else the one saveState
     * kept.
     *
     * @param minDistance least move in metres between updates; negative means any move.
     */
    public static void configureLocation(Activity activity, LocationListener listener,
                                         GoogleMap map, int minDistance) {
        if (activity == null || listener == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Both fine and coarse are requested, and nothing is registered in this call, so
            // updates start only when configureLocation runs again with the permission held.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 2457);
            return;
        }
        if (map != null) {
            // The my-location layer needs the permission, which is why it is enabled only after
            // the check.
            map.setMyLocationEnabled(true);
        }

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                // Every enabled provider gets the same listener with a 10000 ms minimum interval;
                // a negative minDistance becomes 0, so any move is reported.
                manager.requestLocationUpdates(provider, 10000, Math.max(0, minDistance), listener);
                Location fix = manager.getLastKnownLocation(provider);
                // Keeps the newest fix by timestamp: fixes stamped 1000 and 5000 ms leave the 5000
                // one, whichever provider came first.
                if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                    last = fix;
                }
            }
        }
        if (last == null) {
            last = savedLocation(activity);
        }
        if (last != null) {
            // The seed fix is delivered synchronously, before any real update can arrive.
            listener.onLocationChanged(last);
        }
    }

    private static Location savedLocation(Activity activity) {
        String latitude = AppUtils.getPrefString(activity, "TW_MailBox_last_latitude", "");
        String longitude = AppUtils.getPrefString(activity, "TW_MailBox_last_longitude", "");
        // Both coordinates must be stored; a missing or empty value for either means there is no
        // saved location.
        if (latitude == null || latitude.isEmpty() || longitude == null || longitude.isEmpty()) {
            return null;
        }
        // The provider name marks the fix as restored from preferences; its time stays 0 and it
        // has no accuracy.
        Location location = new Location("saved");
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));
        return location;
    }
}
