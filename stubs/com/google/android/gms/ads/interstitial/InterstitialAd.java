// Plain stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd,
// since the real library can't run here.
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/** A full-screen ad. None can ever be loaded here, so no instance is ever made. */
public abstract class InterstitialAd {

    /** Code 0 is the real API's internal-error code. */
    private static final int ERROR_CODE_INTERNAL_ERROR = 0;

    /** Always reports a failed load on the main thread, as there is no ad service. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
            InterstitialAdLoadCallback loadCallback) {
        if (loadCallback == null) {
            return;
        }
        LoadAdError error = new LoadAdError(ERROR_CODE_INTERNAL_ERROR,
                "No ad service is available in this build.");
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(error));
    }
}
