/*
 * Wraps the AppLovin MAX SDK for a Unity game. Unity drives it through initAds, the show methods
 * and the consent setters. Initialization reads the SDK key and ad unit ids from the app's
 * manifest meta-data, then creates one rewarded and one interstitial ad object and keeps them
 * loaded. This single instance is the SDK listener: it retries failed loads with growing delays,
 * reloads after each show, and reports each event to a named Unity object as JSON. Paid revenue
 * also goes to Firebase Analytics and Adjust through reflection, gated by manifest switches, and
 * to Helper's EAS calls. The show methods can only report a not-ready callback until
 * initialization has finished and set the initialized flag.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * AppLovin MAX wrapper for CDPlatformKit Unity bridge.
 */
public class AdsManager implements MaxRewardedAdListener, MaxAdRevenueListener {
    private static final String TAG = "GalvaTixAds";
    private static final String TOTAL_ADS_REVENUE_KEY = "total_ads_revenue_usd";
    private static final String ARO_PREFS = "CDPlatformKitAroCache";
    /**
     * Caps the load-retry backoff exponent, so the delay is 2^min(6, attempt) seconds and never
     * exceeds 64 seconds.
     */
    private static final int MAX_RETRY_EXPONENT = 6;
    /**
     * With the 500 ms delay below, initAds waits at most about 20 × 0.5 s = 10 s for the Unity
     * activity before it stops retrying on its own.
     */
    private static final int MAX_ACTIVITY_RETRY_COUNT = 20;
    private static final long ACTIVITY_RETRY_DELAY_MS = 500;
    /**
     * After this delay a still-pending initialization clears its initializing flag, so a later
     * initAds call can start over.
     */
    private static final long INIT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * volatile is needed for the double-checked locking in Instance(), so no thread sees a partly
     * built object.
     */
    private static volatile AdsManager instance;

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * racing callers from each building one.
     */
    public static AdsManager Instance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) instance = new AdsManager();
            }
        }
        return instance;
    }

    /**
     * Name of the Unity GameObject that receives _OnHandleAdsResult; while null or empty, every
     * Unity callback is dropped silently.
     */
    private String unityObjectName;
    /**
     * Status string sent to Unity as adPlatform in not-ready callbacks, e.g. NoActivity,
     * ConfigMissing, Initializing, Loading, InitFailed, InitTimeout, LoadFailed, or the network
     * name of the last loaded ad.
     */
    private String currentPlatform = "NotInitialized";
    private boolean privacyAgreed;
    /**
     * initializing blocks a second SDK initialize while one is pending; initialized is set only
     * from the SDK's completion callback.
     */
    private boolean initializing;
    private boolean initialized;
    /**
     * Reset before each rewarded show, set by onUserRewarded, and read by onAdHidden to decide
     * between a collapsed and a completed rewarded view.
     */
    private boolean rewardCompleted;
    /**
     * Consecutive load failures per format, used as the backoff exponent; onAdLoaded resets them
     * to zero.
     */
    private int rewardedRetryAttempt;
    private int interstitialRetryAttempt;
    /**
     * Counts activity-missing retries; initAds resets it once an activity is found.
     */
    private int activityRetryCount;
    /**
     * An empty id disables that format: the ensure methods skip it and the isXAdUnit checks never
     * match it.
     */
    private String rewardedAdUnitId = "";
    private String interstitialAdUnitId = "";
    private MaxRewardedAd rewardedAd;
    private MaxInterstitialAd interstitialAd;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Display start time per ad unit id, written by onAdDisplayed and consumed by
     * adDurationSeconds when play-end is tracked.
     */
    private final Map<String, Long> adDisplayStartMillis = new HashMap<>();

    /**
     * Must be set before events are wanted, since callUnityAdsCallback drops every message while
     * it is unset.
     */
    public void setAdsHandler(String unityObjectName) {
        this.unityObjectName = unityObjectName;
    }

    /**
     * Without an activity, a retry is queued on mainHandler; otherwise the retry budget is reset
     * and the real work moves to the UI thread.
     */
    public void initAds() {
        final Activity activity = currentActivity();
        if (activity == null) {
            scheduleInitRetry();
            return;
        }
        activityRetryCount = 0;
        runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                initAdsOnUiThread(activity);
            }
        });
    }

    /**
     * Safe to call repeatedly: once initialized it only recreates missing ad objects, and while a
     * start is pending it returns without doing anything.
     */
    private void initAdsOnUiThread(Activity activity) {
        if (activity == null) {
            currentPlatform = "NoActivity";
            return;
        }

        // Consent is reapplied on every call, so an AgreePrivacy made before any activity existed
        // still reaches the SDK before initialization.
        if (privacyAgreed) {
            AppLovinPrivacySettings.setHasUserConsent(true, activity);
        }

        if (initialized) {
            ensureRewardedAd(activity);
            ensureInterstitialAd(activity);
            return;
        }
        if (initializing) return;

        // Only the first comma-separated id of each list backs a managed ad object; a value of "a,
        // b" gives "a".
        String sdkKey = getStringMetaData(activity, "applovin.sdk.key", "");
        rewardedAdUnitId = firstConfiguredValue(getStringMetaData(activity, "CDPLATFORMKIT_APPLOVIN_REWARDED_AD_UNITS", ""));
        interstitialAdUnitId = firstConfiguredValue(getStringMetaData(activity, "CDPLATFORMKIT_APPLOVIN_INTERSTITIAL_AD_UNITS", ""));
        // When both ids match, the interstitial is dropped so each callback maps to exactly one
        // format; isInterstitialAdUnit also excludes the rewarded id.
        if (!isBlank(rewardedAdUnitId) && rewardedAdUnitId.equals(interstitialAdUnitId)) {
            Log.w(TAG, "Rewarded and interstitial ad unit ids are identical; interstitial ads will be disabled.");
            interstitialAdUnitId = "";
        }
        // Needs the SDK key plus at least one usable ad unit; otherwise status becomes
        // ConfigMissing and the SDK is never initialized.
        if (isBlank(sdkKey) || (isBlank(rewardedAdUnitId) && isBlank(interstitialAdUnitId))) {
            Log.w(TAG, "AppLovin MAX init skipped because sdk key or ad unit is missing.");
            currentPlatform = "ConfigMissing";
            return;
        }

        initializing = true;
        currentPlatform = "Initializing";
        // The timeout is armed before initialize is called, so a completion callback that never
        // arrives cannot leave initializing stuck at true.
        scheduleInitTimeout();
        try {
            AppLovinSdkInitializationConfiguration.Builder builder = AppLovinSdkInitializationConfiguration
                    .builder(sdkKey, activity)
                    .setMediationProvider("max");
            // Passes the deduplicated ids from all four configured lists, banner and native
            // included, even though this class only builds rewarded and interstitial ads.
            List<String> adUnitIds = allConfiguredAdUnitIds(activity);
            if (!adUnitIds.isEmpty()) builder.setAdUnitIds(adUnitIds);
            List<String> testDeviceIds = splitConfiguredValues(getStringMetaData(activity, "CDPLATFORMKIT_APPLOVIN_TEST_DEVICE_IDS", ""));
            if (!testDeviceIds.isEmpty()) builder.setTestDeviceAdvertisingIds(testDeviceIds);
            // The completion is posted to mainHandler so the flag changes and ad creation run on
            // the main thread; it can still arrive after the timeout and then sets initialized.
            AppLovinSdk.getInstance(activity).initialize(builder.build(), new AppLovinSdk.SdkInitializationListener() {
                @Override public void onSdkInitialized(final AppLovinSdkConfiguration sdkConfiguration) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            initializing = false;
                            initialized = true;
                            currentPlatform = "AppLovin";
                            Log.d(TAG, "AppLovin MAX initialized. consentDialogState=" + sdkConfiguration.getConsentDialogState());
                            ensureRewardedAd(activity);
                            ensureInterstitialAd(activity);
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            // Any throwable from the builder or initialize resets both flags, so a later initAds
            // call retries from the start.
            initializing = false;
            initialized = false;
            currentPlatform = "InitFailed";
            Log.e(TAG, "AppLovin MAX init failed.", throwable);
        }
    }

    public String getCurrentPlatform() {
        return currentPlatform;
    }

    /**
     * True only after SDK initialization and only once the rewarded ad reports it has an ad
     * loaded.
     */
    public boolean hasVideoAds() {
        return initialized && rewardedAd != null && rewardedAd.isReady();
    }

    public boolean hasInterstitialAds() {
        return initialized && interstitialAd != null && interstitialAd.isReady();
    }

    /**
     * Sends purchase revenue straight to Firebase when the ARO switch is on and revenue is
     * positive; it does not add to the stored total-ads-revenue sum.
     */
    public void purchaseARO(double revenue) {
        Activity activity = currentActivity();
        if (activity == null || revenue <= 0) return;
        if (!getBooleanMetaData(activity, "CDPLATFORMKIT_FIREBASE_ARO_ENABLED", false)) return;
        logFirebaseEvent(activity, "Purchase_ARO_Revenue", buildPurchaseRevenueBundle(revenue));
    }

    /**
     * On a not-ready state it calls initAds (which only recreates ad objects if already
     * initialized) and reports AdsCollapsed with NotReady, or the current status such as
     * ConfigMissing before initialization.
     */
    public void showVideoAds() {
        final Activity activity = currentActivity();
        if (!initialized || rewardedAd == null || activity == null) {
            Log.i(TAG, "Rewarded ad not ready. initialized=" + initialized + ", hasAd=" + (rewardedAd != null));
            if (activity != null) initAds();
            callUnityAdsCallback("REWARDED", "AdsCollapsed", initialized ? "NotReady" : currentPlatform, 0);
            return;
        }

        runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                showVideoAdsOnUiThread(activity);
            }
        });
    }

    /**
     * Readiness is checked again here on the UI thread; a not-ready ad starts a load and reports
     * LoadFailed instead of showing.
     */
    private void showVideoAdsOnUiThread(Activity activity) {
        if (rewardedAd == null || !rewardedAd.isReady()) {
            Log.i(TAG, "Rewarded ad not ready, loading again.");
            loadRewardedAd();
            callUnityAdsCallback("REWARDED", "AdsCollapsed", "LoadFailed", 0);
            return;
        }
        // Cleared before each show so a reward left over from an earlier view cannot mark this one
        // as completed in onAdHidden.
        rewardCompleted = false;
        rewardedAd.showAd(activity);
    }

    /**
     * Same flow as showVideoAds, but failures are reported as INTER/AdsFailed rather than
     * AdsCollapsed.
     */
    public void showInterstitialAds() {
        final Activity activity = currentActivity();
        if (!initialized || interstitialAd == null || activity == null) {
            Log.i(TAG, "Interstitial ad not ready. initialized=" + initialized + ", hasAd=" + (interstitialAd != null));
            if (activity != null) initAds();
            callUnityAdsCallback("INTER", "AdsFailed", initialized ? "NotReady" : currentPlatform, 0);
            return;
        }

        runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                showInterstitialAdsOnUiThread(activity);
            }
        });
    }

    private void showInterstitialAdsOnUiThread(Activity activity) {
        if (interstitialAd == null || !interstitialAd.isReady()) {
            Log.i(TAG, "Interstitial ad not ready, loading again.");
            loadInterstitialAd();
            callUnityAdsCallback("INTER", "AdsFailed", "LoadFailed", 0);
            return;
        }
        interstitialAd.showAd(activity);
    }

    /**
     * The flag is stored even without an activity; initAdsOnUiThread applies it to the SDK later.
     */
    public void AgreePrivacy() {
        privacyAgreed = true;
        final Activity activity = currentActivity();
        if (activity == null) return;
        runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                AppLovinPrivacySettings.setHasUserConsent(true, activity);
            }
        });
    }

    public boolean hasAgreedPrivacy() {
        return privacyAgreed;
    }

    /**
     * Unlike AgreePrivacy this can store false; the posted runnable reads the field when it runs,
     * not the argument value.
     */
    public void setHasUserConsent(boolean hasUserConsent) {
        privacyAgreed = hasUserConsent;
        final Activity activity = currentActivity();
        if (activity == null) return;
        runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                AppLovinPrivacySettings.setHasUserConsent(privacyAgreed, activity);
            }
        });
    }

    /**
     * Idempotent: returns if the ad already exists, there is no activity, or no rewarded id is
     * configured. This instance is both the ad listener and the revenue listener.
     */
    private void ensureRewardedAd(Activity activity) {
        if (rewardedAd != null || activity == null || isBlank(rewardedAdUnitId)) return;
        rewardedAd = MaxRewardedAd.getInstance(rewardedAdUnitId, activity);
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
        currentPlatform = "Loading";
        loadRewardedAd();
    }

    /**
     * Skips when an ad is ready or a load is in flight, so the retry, hidden and display-failed
     * paths can all call it without stacking loads.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null || rewardedAd.isReady() || rewardedAd.isLoading()) return;
        rewardedAd.loadAd();
    }

    /**
     * Interstitial counterpart of ensureRewardedAd. The rewarded listener interface extends the
     * base ad listener, so this instance also serves as the interstitial listener.
     */
    private void ensureInterstitialAd(Activity activity) {
        if (interstitialAd != null || activity == null || isBlank(interstitialAdUnitId)) return;
        interstitialAd = new MaxInterstitialAd(interstitialAdUnitId, activity);
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);
        currentPlatform = "Loading";
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        if (interstitialAd == null || interstitialAd.isReady() || interstitialAd.isLoading()) return;
        interstitialAd.loadAd();
    }

    /**
     * Reports NoActivity and re-runs initAds 500 ms later. After 20 tries it stops; the counter is
     * reset only when initAds finds an activity.
     */
    private void scheduleInitRetry() {
        currentPlatform = "NoActivity";
        if (activityRetryCount >= MAX_ACTIVITY_RETRY_COUNT) {
            Log.w(TAG, "initAds skipped because Unity activity is still not ready.");
            return;
        }
        activityRetryCount++;
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                initAds();
            }
        }, ACTIVITY_RETRY_DELAY_MS);
    }

    /**
     * Acts only if initialization is still pending when it fires; after a success or failure it
     * does nothing.
     */
    private void scheduleInitTimeout() {
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!initialized && initializing) {
                    initializing = false;
                    currentPlatform = "InitTimeout";
                    Log.w(TAG, "AppLovin MAX init timed out; future initAds calls may retry.");
                }
            }
        }, INIT_TIMEOUT_MS);
    }

    /**
     * Runs inline when already on the main looper; otherwise it posts through the activity, or
     * through mainHandler when there is no activity. A null runnable is ignored.
     */
    private void runOnUiThread(Activity activity, Runnable runnable) {
        if (runnable == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        if (activity != null) activity.runOnUiThread(runnable);
        else mainHandler.post(runnable);
    }

    /**
     * Sends {"type":"json","data":{adType,adEvent,adPlatform,adRevenue}}. Revenue is a string made
     * with %f in Locale.US, e.g. 0.0125 becomes "0.012500". JSON or send errors are printed and
     * swallowed.
     */
    private void callUnityAdsCallback(String adType, String adEvent, String adPlatform, double adRevenue) {
        if (unityObjectName == null || unityObjectName.length() == 0) return;
        try {
            JSONObject innerJson = new JSONObject();
            innerJson.put("adType", adType);
            innerJson.put("adEvent", adEvent);
            innerJson.put("adPlatform", adPlatform);
            innerJson.put("adRevenue", String.format(Locale.US, "%f", adRevenue));

            JSONObject resultJson = new JSONObject();
            resultJson.put("type", "json");
            resultJson.put("data", innerJson);
            UnityPlayer.UnitySendMessage(unityObjectName, "_OnHandleAdsResult", resultJson.toString());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private Activity currentActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Returns the fallback for a missing key, a null or blank value, an unresolved "${...}"
     * placeholder, or any lookup exception. Non-string meta-data such as booleans or numbers is
     * turned into a string with toString.
     */
    private static String getStringMetaData(Context context, String key, String fallback) {
        try {
            if (context == null) return fallback;
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null || !metaData.containsKey(key)) return fallback;
            Object value = metaData.get(key);
            if (value == null) return fallback;
            String valueString = value.toString().trim();
            return valueString.length() == 0 || valueString.startsWith("${") ? fallback : valueString;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Only "true" in any case or "1" count as true; the fallback is passed as its string form, so
     * a false fallback still gives false.
     */
    private static boolean getBooleanMetaData(Context context, String key, boolean fallback) {
        String value = getStringMetaData(context, key, String.valueOf(fallback));
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * An empty or unparsable value gives the fallback, e.g. "abc" gives the default.
     */
    private static double getDoubleMetaData(Context context, String key, double fallback) {
        try {
            String value = getStringMetaData(context, key, "");
            return value.length() == 0 ? fallback : Double.parseDouble(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String firstConfiguredValue(String configuredValues) {
        List<String> values = splitConfiguredValues(configuredValues);
        return values.isEmpty() ? "" : values.get(0);
    }

    /**
     * LinkedHashSet keeps first-seen order and drops ids repeated across the four lists.
     */
    private static List<String> allConfiguredAdUnitIds(Context context) {
        Set<String> ids = new LinkedHashSet<>();
        ids.addAll(splitConfiguredValues(getStringMetaData(context, "CDPLATFORMKIT_APPLOVIN_REWARDED_AD_UNITS", "")));
        ids.addAll(splitConfiguredValues(getStringMetaData(context, "CDPLATFORMKIT_APPLOVIN_INTERSTITIAL_AD_UNITS", "")));
        ids.addAll(splitConfiguredValues(getStringMetaData(context, "CDPLATFORMKIT_APPLOVIN_BANNER_AD_UNITS", "")));
        ids.addAll(splitConfiguredValues(getStringMetaData(context, "CDPLATFORMKIT_APPLOVIN_NATIVE_AD_UNITS", "")));
        return new ArrayList<>(ids);
    }

    /**
     * Trims each comma-separated entry and drops blanks and "${" placeholders, e.g. " a, ,${X},b "
     * becomes [a, b].
     */
    private static List<String> splitConfiguredValues(String configuredValues) {
        List<String> values = new ArrayList<>();
        if (isBlank(configuredValues)) return values;
        String[] rawValues = configuredValues.split(",");
        for (String rawValue : rawValues) {
            if (rawValue == null) continue;
            String value = rawValue.trim();
            if (value.length() > 0 && !value.startsWith("${")) {
                values.add(value);
            }
        }
        return values;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Any ad that is not the managed interstitial, unmanaged units included, resets the rewarded
     * retry counter. The status becomes the network that filled the ad.
     */
    @Override public void onAdLoaded(MaxAd ad) {
        if (isInterstitialAd(ad)) interstitialRetryAttempt = 0;
        else rewardedRetryAttempt = 0;
        currentPlatform = ad != null ? ad.getNetworkName() : "AppLovin";
        Log.d(TAG, adFormat(ad) + " ad loaded. network=" + currentPlatform);
        trackFineboostAdLoad(ad);
    }

    /**
     * Only managed units are retried; each failure raises that format's counter and schedules a
     * reload through the guarded load method.
     */
    @Override public void onAdLoadFailed(String adUnitId, MaxError error) {
        final boolean interstitialAd = isInterstitialAdUnit(adUnitId);
        final boolean rewardedAd = isRewardedAdUnit(adUnitId);
        if (!interstitialAd && !rewardedAd) {
            Log.w(TAG, "Ad load failed for unmanaged ad unit. adUnitId=" + adUnitId);
            return;
        }
        int retryAttempt;
        if (interstitialAd) {
            interstitialRetryAttempt++;
            retryAttempt = interstitialRetryAttempt;
        } else {
            rewardedRetryAttempt++;
            retryAttempt = rewardedRetryAttempt;
        }
        // Delay is 2^min(6, attempt) seconds: attempt 1 gives 2000 ms, attempt 3 gives 8000 ms,
        // and attempt 6 or later gives 64000 ms.
        long retryDelayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(MAX_RETRY_EXPONENT, retryAttempt)));
        currentPlatform = "LoadFailed";
        Log.w(TAG, (interstitialAd ? "Interstitial" : "Rewarded") + " ad load failed. code="
                + (error == null ? "unknown" : error.getCode())
                + ", message=" + (error == null ? "" : error.getMessage())
                + ", retryMs=" + retryDelayMillis);
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (interstitialAd) loadInterstitialAd();
                else loadRewardedAd();
            }
        }, retryDelayMillis);
    }

    /**
     * Reloads at once, then tells Unity: interstitials report INTER/AdsFailed, rewarded ads report
     * their format label with AdsCollapsed. Network falls back to DisplayFailed, and play-end is
     * tracked as unsuccessful.
     */
    @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        final boolean interstitialAd = isInterstitialAd(ad);
        final boolean rewardedAd = isManagedRewardedAd(ad);
        if (!interstitialAd && !rewardedAd) {
            Log.w(TAG, "Ad display failed for unmanaged ad unit. adUnitId=" + (ad != null ? ad.getAdUnitId() : ""));
            return;
        }
        Log.w(TAG, (interstitialAd ? "Interstitial" : "Rewarded") + " ad display failed. code="
                + (error == null ? "unknown" : error.getCode())
                + ", message=" + (error != null ? error.getMessage() : ""));
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (interstitialAd) loadInterstitialAd();
                else loadRewardedAd();
            }
        });
        callUnityAdsCallback(interstitialAd ? "INTER" : adFormat(ad), interstitialAd ? "AdsFailed" : "AdsCollapsed", adNetwork(ad, "DisplayFailed"), adRevenue(ad));
        trackFineboostAdPlayEnd(ad, false);
    }

    @Override public void onAdDisplayed(MaxAd ad) {
        // The start time is recorded for any ad with a unit id, but EAS show and play-start events
        // are sent only for the two managed units; the Unity callback goes out for every ad.
        rememberAdDisplayStart(ad);
        if (isManagedAd(ad)) {
            trackFineboostAdShow(ad);
            trackFineboostAdPlayStart(ad);
        }
        callUnityAdsCallback(adFormat(ad), "AdsShow", adNetwork(ad, currentPlatform), adRevenue(ad));
    }

    /**
     * Click tracking is limited to managed units, while Unity is told about every click.
     */
    @Override public void onAdClicked(MaxAd ad) {
        if (isManagedAd(ad)) trackFineboostAdClick(ad);
        callUnityAdsCallback(adFormat(ad), "AdsClicked", adNetwork(ad, currentPlatform), adRevenue(ad));
    }

    /**
     * Reloads the hidden format. Interstitial gives AdsClosed and success; rewarded without a
     * reward gives AdsCollapsed and failure; rewarded with a reward sends no callback here, since
     * onUserRewarded already sent AdsRewarded.
     */
    @Override public void onAdHidden(MaxAd ad) {
        final boolean interstitialAd = isInterstitialAd(ad);
        final boolean rewardedAd = isManagedRewardedAd(ad);
        if (!interstitialAd && !rewardedAd) {
            Log.w(TAG, "Ad hidden for unmanaged ad unit. adUnitId=" + (ad == null ? "" : ad.getAdUnitId()));
            return;
        }
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (interstitialAd) loadInterstitialAd();
                else loadRewardedAd();
            }
        });
        if (interstitialAd) {
            trackFineboostAdPlayEnd(ad, true);
            callUnityAdsCallback("INTER", "AdsClosed", adNetwork(ad, currentPlatform), adRevenue(ad));
        } else if (!rewardCompleted) {
            trackFineboostAdPlayEnd(ad, false);
            callUnityAdsCallback(adFormat(ad), "AdsCollapsed", adNetwork(ad, currentPlatform), adRevenue(ad));
        } else {
            trackFineboostAdPlayEnd(ad, true);
        }
    }

    @Override public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Must run before onAdHidden for the rewarded view to count as completed there.
        rewardCompleted = true;
        Helper.Instance().trackCommonTelemetryEvent("ad_complete");
        callUnityAdsCallback(adFormat(ad), "AdsRewarded", adNetwork(ad, currentPlatform), adRevenue(ad));
    }

    /**
     * Unity hears about every paid impression; trackRevenue then forwards only positive revenue
     * while an activity exists.
     */
    @Override public void onAdRevenuePaid(MaxAd ad) {
        callUnityAdsCallback(adFormat(ad), "AdRevenuePaid", adNetwork(ad, currentPlatform), adRevenue(ad));
        trackRevenue(ad);
    }

    private void trackRevenue(MaxAd ad) {
        Activity activity = currentActivity();
        double revenue = adRevenue(ad);
        if (activity == null || revenue <= 0) return;

        // The network falls back to "appLovin"; the format uses the display name, unlike the label
        // used for Unity callbacks.
        String network = adNetwork(ad, "appLovin");
        String format = ad != null && ad.getFormat() != null ? ad.getFormat().getDisplayName() : "";
        String adUnitId = ad != null ? ad.getAdUnitId() : "";
        Bundle firebaseBundle = buildRevenueBundle(network, format, adUnitId, revenue);
        trackFirebaseRevenue(activity, firebaseBundle, true);
        trackAdjustAdRevenue(activity, ad, revenue);
    }

    /**
     * Null fields become empty strings; the same bundle is reused for both per-impression Firebase
     * events.
     */
    private Bundle buildRevenueBundle(String network, String format, String adUnitId, double revenue) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", "appLovin");
        bundle.putString("ad_source", network == null ? "" : network);
        bundle.putString("ad_format", format == null ? "" : format);
        bundle.putString("ad_unit_name", adUnitId == null ? "" : adUnitId);
        bundle.putDouble("value", revenue);
        bundle.putString("currency", "USD");
        return bundle;
    }

    private Bundle buildPurchaseRevenueBundle(double revenue) {
        Bundle bundle = new Bundle();
        bundle.putString("revenue_source", "google_purchase");
        bundle.putString("currency", "USD");
        bundle.putDouble("value", revenue);
        return bundle;
    }

    /**
     * Each step sits behind its own manifest switch under the ARO master switch. Small revenues
     * are added up in SharedPreferences and sent as one total once the threshold is reached.
     */
    private void trackFirebaseRevenue(Context context, Bundle bundle, boolean emitTotalAdsRevenue) {
        if (context == null || bundle == null || !getBooleanMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_ENABLED", false)) return;
        if (getBooleanMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_EMIT_FIREBASE_AD_IMPRESSION", false)) {
            logFirebaseEvent(context, "ad_impression", bundle);
        }
        if (getBooleanMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_EMIT_AD_IMPRESSION_REVENUE", false)) {
            logFirebaseEvent(context, "Ad_Impression_Revenue", bundle);
        }
        if (emitTotalAdsRevenue && getBooleanMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_EMIT_TOTAL_ADS_REVENUE", false)) {
            // Default threshold 0.01 USD. Example: stored 0.004 plus 0.003 gives 0.007, which is
            // stored; the next 0.005 gives 0.012, which is sent and resets the stored value to 0.
            double threshold = getDoubleMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_TOTAL_ADS_REVENUE_THRESHOLD_USD", 0.01);
            Context appContext = context.getApplicationContext();
            SharedPreferences preferences = appContext.getSharedPreferences(ARO_PREFS, Context.MODE_PRIVATE);
            // The running sum is kept as a float, so every read widens it from float precision.
            double valueToSend = preferences.getFloat(TOTAL_ADS_REVENUE_KEY, 0f) + bundle.getDouble("value", 0);
            if (valueToSend >= threshold) {
                Bundle totalBundle = new Bundle();
                totalBundle.putDouble("value", valueToSend);
                totalBundle.putString("currency", "USD");
                logFirebaseEvent(context, "Total_Ads_Revenue_001", totalBundle);
                preferences.edit().putFloat(TOTAL_ADS_REVENUE_KEY, 0f).apply();
            } else {
                preferences.edit().putFloat(TOTAL_ADS_REVENUE_KEY, (float) valueToSend).apply();
            }
        }
    }

    /**
     * Calls Firebase Analytics by reflection so there is no compile-time dependency; if the class
     * is missing or any call throws, the event is logged and skipped.
     */
    private void logFirebaseEvent(Context context, String eventName, Bundle bundle) {
        try {
            Class<?> firebaseAnalyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            Object analytics = firebaseAnalyticsClass
                    .getMethod("getInstance", Context.class)
                    .invoke(null, context.getApplicationContext());
            firebaseAnalyticsClass
                    .getMethod("logEvent", String.class, Bundle.class)
                    .invoke(analytics, eventName, bundle);
        } catch (Throwable throwable) {
            Log.w(TAG, "Firebase revenue event skipped: " + eventName, throwable);
        }
    }

    /**
     * Needs both ADJUST_SWITCH and the ad-revenue switch. Reflection builds the Adjust revenue
     * object with source "applovin_max_sdk" and fills in revenue, network, unit and placement.
     */
    private void trackAdjustAdRevenue(Context context, MaxAd ad, double revenue) {
        if (context == null || revenue <= 0) return;
        if (!getBooleanMetaData(context, "ADJUST_SWITCH", false)) return;
        if (!getBooleanMetaData(context, "CDPLATFORMKIT_ADJUST_SEND_AD_REVENUE", false)) return;

        try {
            Class<?> adjustAdRevenueClass = Class.forName("com.adjust.sdk.AdjustAdRevenue");
            Object adRevenue = adjustAdRevenueClass
                    .getConstructor(String.class)
                    .newInstance("applovin_max_sdk");
            // Revenue is autoboxed to match the Double parameter type used to look up the method.
            adjustAdRevenueClass
                    .getMethod("setRevenue", Double.class, String.class)
                    .invoke(adRevenue, revenue, "USD");
            adjustAdRevenueClass
                    .getMethod("setAdRevenueNetwork", String.class)
                    .invoke(adRevenue, adNetwork(ad, ""));
            adjustAdRevenueClass
                    .getMethod("setAdRevenueUnit", String.class)
                    .invoke(adRevenue, ad == null ? "" : ad.getAdUnitId());
            adjustAdRevenueClass
                    .getMethod("setAdRevenuePlacement", String.class)
                    .invoke(adRevenue, ad != null ? ad.getPlacement() : "");

            Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");
            adjustClass.getMethod("trackAdRevenue", adjustAdRevenueClass).invoke(null, adRevenue);
        } catch (Throwable throwable) {
            Log.w(TAG, "Adjust ad revenue skipped.", throwable);
        }
    }

    /**
     * Load, show, click, play-start and play-end all pass the constant "max", the ad unit id as
     * placement, and the network name as source id; unmanaged ads are ignored.
     */
    private void trackFineboostAdLoad(MaxAd ad) {
        if (!isManagedAd(ad)) return;
        Helper.Instance().trackEASAdLoadEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                fineboostAdType(ad),
                fineboostAdvertiserType(ad),
                buildFineboostAdOtherProps(ad)
        );
    }

    private void trackFineboostAdShow(MaxAd ad) {
        if (!isManagedAd(ad)) return;
        Helper.Instance().trackEASAdShowEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                fineboostAdType(ad),
                fineboostAdvertiserType(ad),
                fineboostEcpm(ad),
                "USD",
                buildFineboostAdOtherProps(ad)
        );
    }

    private void trackFineboostAdClick(MaxAd ad) {
        if (!isManagedAd(ad)) return;
        Helper.Instance().trackEASAdClickEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                fineboostAdType(ad),
                fineboostAdvertiserType(ad),
                fineboostEcpm(ad),
                "USD",
                buildFineboostAdOtherProps(ad)
        );
    }

    private void trackFineboostAdPlayStart(MaxAd ad) {
        if (!isManagedAd(ad)) return;
        Helper.Instance().trackEASAdPlayStartEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                fineboostAdType(ad),
                fineboostAdvertiserType(ad),
                fineboostEcpm(ad),
                "USD",
                buildFineboostAdOtherProps(ad)
        );
    }

    /**
     * Also passes the display duration and whether the view counts as a success, as decided by the
     * callback that calls it.
     */
    private void trackFineboostAdPlayEnd(MaxAd ad, boolean success) {
        if (!isManagedAd(ad)) return;
        Helper.Instance().trackEASAdPlayEndEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                fineboostAdType(ad),
                fineboostAdvertiserType(ad),
                fineboostEcpm(ad),
                "USD",
                adDurationSeconds(ad),
                success,
                buildFineboostAdOtherProps(ad)
        );
    }

    /**
     * Keyed by ad unit id, so a second display on the same unit before play-end replaces the first
     * start time.
     */
    private void rememberAdDisplayStart(MaxAd ad) {
        if (ad == null || isBlank(ad.getAdUnitId())) return;
        adDisplayStartMillis.put(ad.getAdUnitId(), System.currentTimeMillis());
    }

    /**
     * Removes the start so each display is measured once; a missing start gives 0. Elapsed time is
     * clamped at 0 and truncated, e.g. 2999 ms gives 2.
     */
    private int adDurationSeconds(MaxAd ad) {
        if (ad == null || isBlank(ad.getAdUnitId())) return 0;
        Long startMillis = adDisplayStartMillis.remove(ad.getAdUnitId());
        if (startMillis == null) return 0;
        long elapsed = Math.max(0, System.currentTimeMillis() - startMillis);
        return (int) Math.max(0, TimeUnit.MILLISECONDS.toSeconds(elapsed));
    }

    /**
     * A JSON put failure is logged, and whatever fields were already added are still returned.
     */
    private String buildFineboostAdOtherProps(MaxAd ad) {
        JSONObject props = new JSONObject();
        try {
            props.put("ad_network", adNetwork(ad, ""));
            props.put("ad_format", ad != null && ad.getFormat() != null ? ad.getFormat().getDisplayName() : "");
            props.put("ad_unit_id", ad == null ? "" : ad.getAdUnitId());
            props.put("placement", ad != null ? ad.getPlacement() : "");
            props.put("revenue_usd", adRevenue(ad));
        } catch (Exception e) {
            Log.w(TAG, "Fineboost ad props fallback used.", e);
        }
        return props.toString();
    }

    private String adPlacementId(MaxAd ad) {
        return ad == null ? "" : ad.getAdUnitId();
    }

    private String adSourceId(MaxAd ad) {
        return adNetwork(ad, "");
    }

    /**
     * Treats per-impression revenue ×1000 as eCPM, rounded, e.g. 0.0125 USD gives 12.5, which
     * rounds to 13; zero or negative revenue gives 0.
     */
    private int fineboostEcpm(MaxAd ad) {
        double revenue = adRevenue(ad);
        return revenue <= 0 ? 0 : (int) Math.round(revenue * 1000.0);
    }

    /**
     * Matches substrings of the lowercased format label in order; e.g. "INTER" gives interstitial.
     * Anything unmatched, including the REWARDED default for a null ad, gives reward.
     */
    private String fineboostAdType(MaxAd ad) {
        String format = adFormat(ad).toLowerCase(Locale.US);
        if (format.contains("inter")) return "interstitial";
        if (format.contains("banner")) return "banner";
        if (format.contains("native")) return "native";
        if (format.contains("splash")) return "splash";
        return "reward";
    }

    /**
     * The first matching substring wins, so order matters, e.g. "Google AdMob" gives admob. A null
     * ad gives applovin, and unmatched names are lowercased with spaces turned to underscores,
     * e.g. "Some Network" gives some_network.
     */
    private String fineboostAdvertiserType(MaxAd ad) {
        String network = adNetwork(ad, "applovin").toLowerCase(Locale.US);
        if (network.contains("admob") || network.contains("google")) return "admob";
        if (network.contains("facebook") || network.contains("meta")) return "facebook";
        if (network.contains("unity")) return "unity_ad";
        if (network.contains("vungle") || network.contains("liftoff")) return "vungle";
        if (network.contains("iron")) return "ironsource";
        if (network.contains("pangle") || network.contains("bytedance")) return "pangle";
        if (network.contains("mintegral") || network.contains("mobvista")) return "minregral";
        if (network.contains("inmobi")) return "inmobi";
        if (network.contains("chartboost")) return "charboost";
        if (network.contains("applovin") || network.contains("max")) return "applovin";
        return network.replace(" ", "_");
    }

    /**
     * A null ad or format falls back to "REWARDED", which also labels Unity callbacks for ads of
     * unknown format.
     */
    private static String adFormat(MaxAd ad) {
        return ad != null && ad.getFormat() != null ? ad.getFormat().getLabel() : "REWARDED";
    }

    private static String adNetwork(MaxAd ad, String fallback) {
        return ad != null && !isBlank(ad.getNetworkName()) ? ad.getNetworkName() : fallback;
    }

    private static double adRevenue(MaxAd ad) {
        return ad == null ? 0 : ad.getRevenue();
    }

    /**
     * The rewarded check comes first, so an id matching both configured units is never treated as
     * interstitial.
     */
    private boolean isInterstitialAd(MaxAd ad) {
        if (ad == null) return false;
        String adUnitId = ad.getAdUnitId();
        if (isRewardedAdUnit(adUnitId)) return false;
        return isInterstitialAdUnit(adUnitId);
    }

    private boolean isRewardedAdUnit(String adUnitId) {
        return !isBlank(adUnitId) && adUnitId.equals(rewardedAdUnitId);
    }

    private boolean isInterstitialAdUnit(String adUnitId) {
        return !isBlank(adUnitId) && adUnitId.equals(interstitialAdUnitId) && !adUnitId.equals(rewardedAdUnitId);
    }

    private boolean isManagedRewardedAd(MaxAd ad) {
        return ad != null && isRewardedAdUnit(ad.getAdUnitId());
    }

    /**
     * Only the two configured units count as managed; ids from the banner and native lists passed
     * to the SDK do not.
     */
    private boolean isManagedAd(MaxAd ad) {
        if (ad == null) return false;
        String adUnitId = ad.getAdUnitId();
        return isRewardedAdUnit(adUnitId) || isInterstitialAdUnit(adUnitId);
    }
}
