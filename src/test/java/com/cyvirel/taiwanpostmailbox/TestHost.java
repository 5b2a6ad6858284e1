/*
 * Static helpers shared by the app's Robolectric tests. setOnline and giveLocation change the
 * shadows of the system services that the app reads. taipei builds a location fix. idle and
 * waitFor run the paused main looper so that posted work happens. waitFor sleeps for real between
 * rounds, so results from background threads have time to arrive and be passed to the main thread.
 */
package com.cyvirel.taiwanpostmailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.utils.AppUtils;

/** What the tests set and wait for on the Robolectric host: the network, a location fix, the main looper. */
public final class TestHost {

    /**
     * Only static helpers; no instances.
     */
    private TestHost() {
    }

    /** Puts mobile and Wi-Fi both up or both down, as AppUtils.isNetworkConnected reads them. */
    public static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // DetailedState and State are chosen together so that the two always agree.
        NetworkInfo.DetailedState detail = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both network types get the same state, the online flag as isConnected and subtype 0.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, online, state));
        }
        // Fails right here if AppUtils.isNetworkConnected reads the network differently from the
        // way it was set.
        assertEquals(online, AppUtils.isNetworkConnected(app));
    }

    /** A fresh GPS fix at the bundled data's reference point in Taipei. */
    public static Location taipei() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.047800);
        fix.setLongitude(121.517000);
        // The fix is stamped with the time of the call.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Grants the location permission and makes taipei() the GPS provider's last known fix. */
    public static void giveLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, taipei());
    }

    public static void idle() {
        // Runs every task due now on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, and fails when it still doesn't after the given seconds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        // seconds * 1000L is worked out in long, e.g. 10 s becomes 10000 ms added to the current
        // time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // A condition that already holds returns at once. Otherwise each round sleeps 50 ms and
        // then idles, so callbacks posted from other threads get to run.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt during the wait turns into a test failure.
                throw new AssertionError(e);
            }
            idle();
        }
        // The final check covers a condition that became true on the last idle. The message reads
        // e.g. "dialog shown within 5 s".
        assertTrue(what + " within " + seconds + " s", condition.getAsBoolean());
    }
}
