// Plain stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds, since the real
// library can't run here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Global ad settings. Initialization does nothing but report completion. */
public class MobileAds {

    private static boolean appMuted;
    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    /** Reports completion to the listener on the main thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        InitializationStatus status = new InitializationStatus() {
        };
        // Completion is posted at once with an empty status; the real SDK first starts its
        // adapters and reports each one's state.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    public static void setAppMuted(boolean muted) {
        // Only stored here and never read, where the real setting sets the starting mute state of
        // ads.
        appMuted = muted;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
