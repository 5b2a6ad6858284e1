/*
 * Shows AdMob banner, layout-defined and interstitial ads, skipping any load when the activity is
 * missing or finishing, when there is no network, or when a portrait-only ad is not in portrait.
 * Each public entry point calls MobileAds.initialize when the app id string is not blank, mutes ad
 * audio once it completes, and registers the device id resource as a test device. Banners are
 * built only after the container has been laid out, so their adaptive width can be read from it. A
 * loaded interstitial is kept in one static field that every load overwrites.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import app.utils.AppUtils;

public class AdManager {

  /**
   * Holds the last interstitial from loadInterstitial; it is replaced on each successful load and
   * cleared to null when a load fails.
   */
  private static InterstitialAd interstitialAd;

  static void setInterstitialAd(InterstitialAd a) {
    interstitialAd = a;
  }

  /**
   * Runs from the Runnable posted in showBanner, so createBanner sees the container after layout,
   * when its width is no longer 0.
   */
  static void loadBanner(Activity activity, FrameLayout banner) {
    createBanner(activity, banner);
  }

  public static void showBanner(Activity activity, FrameLayout banner, boolean portraitOnly) {
    if (activity == null || activity.isFinishing() || banner == null) {
      return;
    }

    if (portraitOnly && !AppUtils.isPortrait(activity)) {
      banner.setVisibility(View.GONE);
      return;
    }

    if (!AppUtils.isNetworkConnected(activity)) {
      banner.setVisibility(View.GONE);
      return;
    }

    // The app id is checked before initializing; with a blank id the SDK is not initialized here,
    // but the banner load is still posted.
    if (activity.getString(R.string.admob_app_id) != null &&
        !activity.getString(R.string.admob_app_id).trim().isEmpty()) {
      MobileAds.initialize(activity, new OnInitializationCompleteListener() {
        @Override
        public void onInitializationComplete(InitializationStatus initializationStatus) {
          MobileAds.setAppMuted(true);
        }
      });
    }

    // Since we're loading the banner based on the adContainerView size, we need to wait until this
    // view is laid out before we can get the width.
    banner.post(new Runnable() {
      @Override
      public void run() {
        loadBanner(activity, banner);
      }
    });
  }

  /**
   * Loads into the AdView declared in the activity layout with id adView, rather than building one
   * as showBanner does. Every failure path hides that view, and the method does nothing if the
   * layout has none.
   */
  @SuppressLint("VisibleForTests")
  public static void showAdView(Activity activity, boolean portraitOnly) {
    if (activity == null || activity.isFinishing()) {
      return;
    }
    // May be null when the current layout has no such view, which is why every branch below checks
    // it before use.
    AdView adView = activity.findViewById(R.id.adView);

    if (portraitOnly && !AppUtils.isPortrait(activity)) {
      if (adView != null)
        adView.setVisibility(View.GONE);
      return;
    }

    if (!AppUtils.isNetworkConnected(activity)) {
      if (adView != null)
        adView.setVisibility(View.GONE);
      return;
    }

    try {
      if (!activity.getString(R.string.admob_app_id).trim().isEmpty()) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
          @Override
          public void onInitializationComplete(InitializationStatus initializationStatus) {
            MobileAds.setAppMuted(true);
          }
        });
        // Muting is requested here as well as in the callback, so it is set without waiting for
        // initialization to finish.
        MobileAds.setAppMuted(true);
      }
      // An instance is created only because loadAdView and requestAd are instance methods; the
      // class keeps no per-instance state.
      AdManager ad = new AdManager();
      if (adView != null) {
        // A false result means no request was scheduled (no network, finishing activity or an
        // exception), so the view is hidden. A true result only means the load was issued, not
        // that an ad arrived.
        if (!ad.loadAdView(activity, adView)) {
          adView.setVisibility(View.GONE);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (adView != null) {
        adView.setVisibility(View.GONE);
      }
    }
    // Registers the single id from the my_device_id resource as a test device, so requests from
    // that device get test ads.
    List<String> tdeviceIds = new ArrayList<>();
    tdeviceIds.add(activity.getResources().getString(R.string.my_device_id));
    RequestConfiguration requestConfiguration
        = new RequestConfiguration.Builder()
        .setTestDeviceIds(tdeviceIds)
        .build();
    MobileAds.setRequestConfiguration(requestConfiguration);
  }

  /**
   * Converts the container width from pixels to density-independent pixels for an adaptive banner.
   * Example: width 1080 px at density 2.75 gives 392.7, cast down to 392 dp. Returns null only for
   * a null container.
   */
  private static AdSize getAdSize(Activity activity, FrameLayout banner) {
    if (banner == null) {
      return null;
    }

    // Determine the screen width (less decorations) to use for the ad width.
    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density = outMetrics.density;

    float adWidthPixels = banner.getWidth();

    // If the ad hasn't been laid out, default to the full screen width.
    if (adWidthPixels == 0) {
      adWidthPixels = outMetrics.widthPixels;
    }

    int adWidth = (int) (adWidthPixels / density);
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
  }

  /**
   * Requests one interstitial in the background and returns at once; the ad reaches interstitialAd
   * later through the callback. Nothing is requested without network or when the interstitial unit
   * id string is empty.
   */
  public static void loadInterstitial(Activity activity) {
    if (activity == null || !AppUtils.isNetworkConnected(activity)) {
      return;
    }

    if (activity.getString(R.string.admob_id_interstitial).isEmpty()) {
      return;
    }

    if (activity.getString(R.string.admob_app_id) != null &&
        !activity.getString(R.string.admob_app_id).trim().isEmpty()) {
      MobileAds.initialize(activity, new OnInitializationCompleteListener() {
        @Override
        public void onInitializationComplete(InitializationStatus initializationStatus) {
          MobileAds.setAppMuted(true);
        }
      });
    }

    AdRequest adRequest = new AdRequest.Builder().build();
    // The callback runs after this method returns; success stores the ad, failure logs the message
    // and clears the field, so a stale ad is not kept.
    InterstitialAd.load(activity, activity.getString(R.string.admob_id_interstitial), adRequest,
        new InterstitialAdLoadCallback() {
          @Override
          public void onAdLoaded(InterstitialAd a) {
            setInterstitialAd(a);
            Log.i("TW_MailBox", "onAdLoaded");
          }

          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.i("TW_MailBox", loadAdError.getMessage());
            setInterstitialAd(null);
          }
        });
    List<String> tdeviceIds = new ArrayList<>();
    tdeviceIds.add(activity.getResources().getString(R.string.my_device_id));
    RequestConfiguration requestConfiguration
        = new RequestConfiguration.Builder()
        .setTestDeviceIds(tdeviceIds)
        .build();
    MobileAds.setRequestConfiguration(requestConfiguration);
  }

  /**
   * Builds a new AdView for the banner unit id, puts it into the container in place of what was
   * there, sizes it from the container width and starts the load. Any exception hides the whole
   * container.
   */
  private static void createBanner(Activity activity, FrameLayout banner) {
    if (activity == null || activity.isFinishing() || banner == null) {
      return;
    }

    try {
      AdView adView = new AdView(activity);
      adView.setAdUnitId(activity.getString(R.string.admob_id_banner));
      // Clearing first keeps at most one AdView in the container across repeated calls. The one
      // it held is destroyed, so its resources are freed.
      for (int i = 0; i < banner.getChildCount(); i++) {
        if (banner.getChildAt(i) instanceof AdView) ((AdView) banner.getChildAt(i)).destroy();
      }
      banner.removeAllViews();
      banner.addView(adView);
      // The container is made visible before the size is computed, so a banner hidden earlier by
      // showBanner is shown again once a load is attempted.
      if (!banner.isShown())
        banner.setVisibility(View.VISIBLE);

      // The container is non-null here because of the guard above, so this branch does not run in
      // practice.
      AdSize adSize = getAdSize(activity, banner);
      if (adSize == null) {
        return;
      }
      adView.setAdSize(adSize);
      AdRequest.Builder builder = new AdRequest.Builder();
      AdRequest adRequest = builder.build();
      List<String> tdeviceIds = new ArrayList<>();
      tdeviceIds.add(activity.getResources().getString(R.string.my_device_id));
      RequestConfiguration requestConfiguration
          = new RequestConfiguration.Builder()
          .setTestDeviceIds(tdeviceIds)
          .build();
      MobileAds.setRequestConfiguration(requestConfiguration);
      adView.loadAd(adRequest);
    } catch (Exception e) {
      e.printStackTrace();
      // Hiding the container keeps an empty banner slot off screen when building or loading the
      // AdView throws.
      banner.setVisibility(View.GONE);
    }

  }

  /**
   * Passes no layout, so only the AdView itself is shown or hidden by requestAd.
   */
  @SuppressLint("VisibleForTests")
  private boolean loadAdView(Activity activity, AdView adView) {
    return requestAd(activity, adView, null);
  }

  /**
   * Returns false without requesting when the activity is gone, there is no network or the view is
   * null. Otherwise it schedules the load on the UI thread and returns true; the optional layout
   * is made visible along with the view.
   */
  @SuppressLint("VisibleForTests")
  private boolean requestAd(Activity activity, AdView adView, LinearLayout layout) {
    if (activity == null || activity.isFinishing()) {
      return false;
    }

    if (!AppUtils.isNetworkConnected(activity)) {
      return false;
    }
    if (adView == null) {
      Log.e("TW_MailBox", "adView is null.");
      return false;
    }
    try {
      AdRequest request = new AdRequest.Builder().build();
      List<String> tdeviceIds = new ArrayList<>();
      tdeviceIds.add(activity.getResources().getString(R.string.my_device_id));
      RequestConfiguration requestConfiguration
          = new RequestConfiguration.Builder()
          .setTestDeviceIds(tdeviceIds)
          .build();
      MobileAds.setRequestConfiguration(requestConfiguration);
      if (request == null) {
        if (layout != null) {
          layout.setVisibility(View.GONE);
        }
        adView.setVisibility(View.GONE);
        return false;
      }

      // AdView and layout changes must happen on the UI thread; runOnUiThread runs the block at
      // once when already on it, or queues it otherwise.
      activity.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              adView.setVisibility(View.VISIBLE);
              if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                layout.requestLayout();
              }
              adView.loadAd(request);
            }
          });

    } catch (Exception e) {
      adView.setVisibility(View.GONE);
      e.printStackTrace();
      // Besides hiding the view, the exception message is shown to the user in an error dialog.
      AppUtils.showErrorDialog(activity, "admob error: " + e.getLocalizedMessage());
      return false;
    }

    // True is returned as soon as the load is scheduled; whether an ad actually loads is not
    // reported back.
    return true;
  }

}
