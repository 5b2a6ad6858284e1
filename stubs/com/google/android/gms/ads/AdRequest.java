// Plain stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest, since the real
// library can't run here.
package com.google.android.gms.ads;

/** An ad request. It carries nothing; it only marks that a load was asked for. */
public class AdRequest {

    private AdRequest() {
    }

    /** Builds an {@link AdRequest}. */
    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
