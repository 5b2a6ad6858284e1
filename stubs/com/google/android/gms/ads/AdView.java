// Plain stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView, since the real library
// can't run here.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner view. No ad service exists here, so it only keeps what it was given and draws as a
 * light grey strip where the banner would be.
 */
public class AdView extends FrameLayout {

    private static final int PLACEHOLDER_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);

    private String adUnitId;
    private AdSize adSize;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(PLACEHOLDER_COLOR);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(PLACEHOLDER_COLOR);
    }

    public void setAdUnitId(String adUnitId) {
        // Setting it again just replaces it here, where the real AdView throws
        // IllegalStateException.
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        // Replaced on every call here, where the real AdView throws IllegalStateException once a
        // size is already set.
        this.adSize = adSize;
        requestLayout();
    }

    /** Keeps the request; nothing ever answers it. */
    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** Drops the kept request; the view can no longer be used. */
    public void destroy() {
        request = null;
    }

    /** True once a request was given to {@link #loadAd}, since no answer ever comes. */
    public boolean isLoading() {
        return request != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize(Math.round(adSize.width * density), widthMeasureSpec);
        int height = resolveSize(Math.round(adSize.height * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
