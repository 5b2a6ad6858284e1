// Plain stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize, since the real library
// can't run here.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp. */
public final class AdSize {

    /** Height used for every anchored adaptive banner in this stand-in, in dp. */
    private static final int ANCHORED_BANNER_HEIGHT_DP = 50;

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Returns a size of the given width (dp) and a fixed 50 dp height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The real library works this height out from the device's screen; here it never varies.
        return new AdSize(width, ANCHORED_BANNER_HEIGHT_DP);
    }
}
