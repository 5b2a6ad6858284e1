// Plain stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization
// .InitializationStatus, since the real library can't run here.
package com.google.android.gms.ads.initialization;

/** The outcome of initialization. It carries nothing here. */
public interface InitializationStatus {
}
