// Plain stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization
// .OnInitializationCompleteListener, since the real library can't run here.
package com.google.android.gms.ads.initialization;

/** Told when initialization has finished. */
public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
