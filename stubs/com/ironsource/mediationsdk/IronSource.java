// Stand-in for the IronSource SDK, which is not served here: loads succeed once initialised with an app key.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {

    public enum AD_UNIT {
        BANNER,
        INTERSTITIAL
    }

    private static String appKey;
    private static InterstitialListener interstitialListener;
    private static boolean interstitialReady;

    private IronSource() {
    }

    /**
     * The context and ad units are ignored and no network is contacted; only the key is kept, so
     * any non-empty key makes every later load succeed.
     */
    public static void init(Context context, String key, AD_UNIT... adUnits) {
        appKey = key;
    }

    public static void setMetaData(String key, String value) {
    }

    private static boolean canLoad() {
        return appKey != null && !appKey.isEmpty();
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    // The answer is posted and goes to the listener the banner holds by then.
    public static void loadBanner(final IronSourceBannerLayout banner) {
        final boolean loaded = canLoad();
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (banner.bannerListener == null) {
                    return;
                }
                if (loaded) {
                    banner.bannerListener.onBannerAdLoaded();
                } else {
                    banner.bannerListener.onBannerAdLoadFailed(new IronSourceError());
                }
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.setBannerListener(null);
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        final boolean loaded = canLoad();
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                interstitialReady = loaded;
                if (interstitialListener == null) {
                    return;
                }
                if (loaded) {
                    interstitialListener.onInterstitialAdReady();
                } else {
                    interstitialListener.onInterstitialAdLoadFailed(new IronSourceError());
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    /**
     * Opened and closed fire together here at once, unlike the real SDK, which shows a full-screen
     * ad and reports closed only when the user dismisses it.
     */
    public static void showInterstitial() {
        if (!interstitialReady) {
            if (interstitialListener != null) {
                interstitialListener.onInterstitialAdShowFailed(new IronSourceError());
            }
            return;
        }
        interstitialReady = false;
        if (interstitialListener != null) {
            interstitialListener.onInterstitialAdOpened();
            interstitialListener.onInterstitialAdClosed();
        }
    }

    public static void showInterstitial(String placementName) {
        showInterstitial();
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
