// Stand-in for AppLovin MAX's full-screen ads (an ad service, not rebuilt). What the ad network
// would decide is plain public state: whether a load is filled, the revenue and network of a
// filled ad, whether the user taps it and whether the user watches a rewarded ad to the end. Loads finish and shown ads
// close on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public abstract class MaxFullscreenAd {
    public static boolean fill = true;
    public static double revenue = 0.005;
    public static String networkName = "AppLovin";
    public static boolean clicked;
    public static boolean watchedToEnd = true;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean loading;
    private MaxAd loadedAd;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd() {
        loading = true;
        Log.i("AppLovin", "load " + adUnitId);
        handler.post(() -> {
            loading = false;
            if (fill) {
                loadedAd = new Ad(adUnitId, format, networkName, revenue);
                listener.onAdLoaded(loadedAd);
            } else {
                listener.onAdLoadFailed(adUnitId, new Error(204, "No fill"));
            }
        });
    }

    public void showAd(Activity activity) {
        final MaxAd ad = loadedAd;
        if (ad == null) {
            listener.onAdDisplayFailed(null, new Error(-23, "Ad not ready"));
            return;
        }
        loadedAd = null;
        listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        handler.post(() -> {
            if (clicked) listener.onAdClicked(ad);
            // The reward handed over here has no label or amount, unlike AppLovin's MaxReward,
            // which carries both.
            if (format == MaxAdFormat.REWARDED && watchedToEnd) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() { });
            }
            listener.onAdHidden(ad);
        });
    }

    private static final class Ad implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final String network;
        private final double revenue;

        Ad(String adUnitId, MaxAdFormat format, String network, double revenue) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.network = network;
            this.revenue = revenue;
        }

        @Override public MaxAdFormat getFormat() { return format; }
        @Override public String getAdUnitId() { return adUnitId; }
        @Override public String getNetworkName() { return network; }
        @Override public double getRevenue() { return revenue; }
        @Override public String getPlacement() { return null; }
    }

    private static final class Error implements MaxError {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override public int getCode() { return code; }
        @Override public String getMessage() { return message; }
    }
}
