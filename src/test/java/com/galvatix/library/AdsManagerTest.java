/*
 * Checks AdsManager through the calls Unity makes, on top of BridgeTest, which resets shared
 * static state and starts a Unity activity before each test. Tests steer outcomes with
 * MaxFullscreenAd's static switches (fill, watchedToEnd, clicked, revenue, networkName) and with
 * manifest meta-data, then run the main looper with idle or idleFor so posted and delayed work
 * completes. Outcomes are read back from logs: results sent to the handler's _OnHandleAdsResult,
 * and lines under the AppLovin, Firebase, Adjust, YFDataAgent and GalvaTixAds tags.
 */
package com.galvatix.library;

import static org.junit.Assert.*;

import android.content.Context;

import com.applovin.mediation.ads.MaxFullscreenAd;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdsManagerTest extends BridgeTest {
    /** Unity's ad results as "type event platform revenue". */
    private static List<String> results() throws Exception {
        List<String> results = new ArrayList<>();
        for (String payload : sent("_OnHandleAdsResult")) {
            JSONObject data = new JSONObject(payload).getJSONObject("data");
            results.add(data.getString("adType") + " " + data.getString("adEvent") + " " + data.getString("adPlatform")
                    + " " + data.getString("adRevenue"));
        }
        return results;
    }

    /**
     * The handler is set before initAds so results reach "Ads"; idle lets initialization and the
     * first ad loads finish.
     */
    private static AdsManager initialized() {
        AdsManager ads = AdsManager.Instance();
        ads.setAdsHandler("Ads");
        ads.initAds();
        idle();
        return ads;
    }

    /**
     * Returns the last matching YFDataAgent line, or null if none was logged; the trailing space
     * in the prefix stops "ad_play" from matching "ad_play_end".
     */
    private static String lastEvent(String name) {
        String found = null;
        for (String log : logs("YFDataAgent")) if (log.startsWith("event " + name + " ")) found = log;
        return found;
    }

    @Test
    public void initializesAndReportsPlatform() {
        AdsManager ads = AdsManager.Instance();
        // The platform string moves from NotInitialized to Initializing on initAds, and to
        // AppLovin only after the looper runs.
        assertEquals("NotInitialized", ads.getCurrentPlatform());
        ads.initAds();
        assertEquals("Initializing", ads.getCurrentPlatform());
        idle();
        assertEquals("AppLovin", ads.getCurrentPlatform());
        // Initialization lists all four units, but only the rewarded and interstitial units are
        // loaded.
        assertEquals(List.of("initialize key=example-sdk-key mediation=max units=[rewarded-unit-1, inter-unit-1, "
                + "banner-unit-1, native-unit-1] testDevices=[example-test-device]", "load rewarded-unit-1",
                "load inter-unit-1"), logs("AppLovin"));
        assertTrue(ads.hasVideoAds() && ads.hasInterstitialAds());
    }

    @Test
    public void configRulesPickFirstUnitAndDisableSharedInterstitial() {
        // An unresolved placeholder key is expected to stop setup with ConfigMissing and no
        // initialize line.
        metaData("applovin.sdk.key", "${APPLOVIN_SDK_KEY}");
        AdsManager ads = AdsManager.Instance();
        ads.initAds();
        assertEquals("ConfigMissing", ads.getCurrentPlatform());
        metaData("applovin.sdk.key", "key-2");
        // Blank and placeholder entries are dropped and spaces trimmed, so "unit-a" is the first
        // usable rewarded unit.
        metaData("CDPLATFORMKIT_APPLOVIN_REWARDED_AD_UNITS", " , ${UNIT}, unit-a ,unit-b");
        // The interstitial unit equals the rewarded one, so the test expects no interstitial at
        // all: one load, unit-a listed once, hasInterstitialAds false.
        metaData("CDPLATFORMKIT_APPLOVIN_INTERSTITIAL_AD_UNITS", "unit-a");
        ads.initAds();
        idle();
        assertEquals(List.of("initialize key=key-2 mediation=max units=[unit-a, unit-b, banner-unit-1, native-unit-1] "
                + "testDevices=[example-test-device]", "load unit-a"), logs("AppLovin"));
        assertTrue(ads.hasVideoAds());
        assertFalse(ads.hasInterstitialAds());
    }

    @Test
    public void retriesUntilUnityActivityArrivesThenGivesUp() throws Exception {
        AdsManager ads = AdsManager.Instance();
        ads.setAdsHandler("Ads");
        // With no Unity activity, initAds cannot proceed; a show in that state reports
        // AdsCollapsed with platform NoActivity.
        UnityPlayer.currentActivity = null;
        ads.initAds();
        ads.showVideoAds();
        assertEquals("NoActivity", ads.getCurrentPlatform());
        assertEquals(List.of("REWARDED AdsCollapsed NoActivity 0.000000"), results());
        idleFor(1000);
        UnityPlayer.currentActivity = unity.get();
        // The activity appears after 1000 ms, and initialization is expected within the following
        // 500 ms of retrying.
        idleFor(500);
        assertEquals("AppLovin", ads.getCurrentPlatform());
        UnityPlayer.currentActivity = null;
        ads.initAds();
        String gaveUp = "initAds skipped because Unity activity is still not ready.";
        // The give-up message must not appear after 9,999 ms but must after 10,000 ms, which pins
        // the retry window to exactly ten seconds.
        idleFor(9_999);
        assertFalse(logs("GalvaTixAds").contains(gaveUp));
        idleFor(1);
        assertTrue(logs("GalvaTixAds").contains(gaveUp));
    }

    @Test
    public void rewardedAdShowsRewardsAndReloads() throws Exception {
        AdsManager ads = initialized();
        assertTrue(ads.hasVideoAds());
        ads.showVideoAds();
        // Showing consumes the loaded ad at once; the reload completes during idle.
        assertFalse(ads.hasVideoAds());
        idle();
        assertEquals(List.of("REWARDED AdsShow AppLovin 0.005000", "REWARDED AdRevenuePaid AppLovin 0.005000",
                "REWARDED AdsRewarded AppLovin 0.005000"), results());
        assertTrue(ads.hasVideoAds());
    }

    @Test
    public void rewardedAdCollapsesWhenNotReadyOrNotWatched() throws Exception {
        AdsManager ads = AdsManager.Instance();
        ads.setAdsHandler("Ads");
        ads.showVideoAds();
        idle();
        // An ad not watched to the end gives AdsCollapsed, carrying revenue, instead of
        // AdsRewarded, and ad_play_end reports success=false.
        MaxFullscreenAd.watchedToEnd = false;
        ads.showVideoAds();
        idle();
        assertEquals(List.of("REWARDED AdsCollapsed Initializing 0.000000", "REWARDED AdsShow AppLovin 0.005000",
                "REWARDED AdRevenuePaid AppLovin 0.005000", "REWARDED AdsCollapsed AppLovin 0.005000"), results());
        assertTrue(lastEvent("ad_play_end").contains("success=false"));
    }

    @Test
    public void failedLoadsRetryWithGrowingBackoffUntilOneLoads() {
        // With fill off, every load fails and the platform reads LoadFailed.
        MaxFullscreenAd.fill = false;
        AdsManager ads = initialized();
        assertEquals("LoadFailed", ads.getCurrentPlatform());
        int[] waits = {2000, 4000, 8000};
        // Retries follow 2000, 4000 and 8000 ms. Each round waits 1 ms short, checks the load
        // count is still i + 1, then lets the last millisecond fire the next load; fill is turned
        // on before the fourth load, which succeeds.
        for (int i = 0; i < waits.length; i++) {
            idleFor(waits[i] - 1);
            assertEquals(i + 1, Collections.frequency(logs("AppLovin"), "load rewarded-unit-1"));
            if (i == 2) MaxFullscreenAd.fill = true;
            idleFor(1);
        }
        assertTrue(ads.hasVideoAds());
        MaxFullscreenAd.fill = false;
        ads.showVideoAds();
        idle();
        idleFor(2000);
        // 6 loads = 4 from the backoff rounds + 1 reload after the show + 1 retry 2000 ms later,
        // so the backoff starts again at 2000 ms after a success.
        assertEquals(6, Collections.frequency(logs("AppLovin"), "load rewarded-unit-1"));
    }

    @Test
    public void interstitialShowsAndCloses() throws Exception {
        AdsManager ads = initialized();
        ads.showInterstitialAds();
        idle();
        assertEquals(List.of("INTER AdsShow AppLovin 0.005000", "INTER AdRevenuePaid AppLovin 0.005000",
                "INTER AdsClosed AppLovin 0.005000"), results());
        // The interstitial ends with AdsClosed and is loaded again.
        assertTrue(ads.hasInterstitialAds());
    }

    @Test
    public void interstitialFailsWhenNotReady() throws Exception {
        AdsManager ads = AdsManager.Instance();
        ads.setAdsHandler("Ads");
        ads.showInterstitialAds();
        MaxFullscreenAd.fill = false;
        idle();
        ads.showInterstitialAds();
        // The first show comes before initialization (Initializing); the second comes after a
        // failed load (LoadFailed); both report AdsFailed.
        assertEquals(List.of("INTER AdsFailed Initializing 0.000000", "INTER AdsFailed LoadFailed 0.000000"), results());
    }

    @Test
    public void consentReachesAppLovin() {
        AdsManager ads = AdsManager.Instance();
        ads.AgreePrivacy();
        assertTrue(ads.hasAgreedPrivacy());
        ads.initAds();
        ads.setHasUserConsent(false);
        assertFalse(ads.hasAgreedPrivacy());
        // Consent given before init is sent at once and again just before initialize, and a later
        // change is sent after it, in that order.
        assertEquals(List.of("user consent true", "user consent true"), logs("AppLovin").subList(0, 2));
        assertTrue(logs("AppLovin").get(2).startsWith("initialize"));
        assertEquals("user consent false", logs("AppLovin").get(3));
    }

    @Test
    public void revenueAndAdEventsReachFirebaseAdjustAndFineboost() throws Exception {
        // clicked adds AdsClicked as the third ad result.
        MaxFullscreenAd.clicked = true;
        initialized().showVideoAds();
        idle();
        String bundle = " {ad_format=Rewarded, ad_platform=appLovin, ad_source=AppLovin, ad_unit_name=rewarded-unit-1, "
                + "currency=USD, value=0.005}";
        // Both Firebase events carry the same parameters, with value 0.005.
        assertEquals(List.of("ad_impression" + bundle, "Ad_Impression_Revenue" + bundle), logs("Firebase"));
        // Index 1 because the first Adjust line is written during activity startup.
        assertEquals("ad revenue applovin_max_sdk 0.005 USD network=AppLovin unit=rewarded-unit-1 placement=null",
                logs("Adjust").get(1));
        String props = "ad_format=Rewarded, ad_network=AppLovin, ad_platform=max, ad_type=reward, "
                + "ad_unit_id=rewarded-unit-1, advertiser_type=applovin";
        assertEquals("REWARDED AdsClicked AppLovin 0.005000", results().get(2));
        for (String event : new String[]{"ad_load", "ad_show", "ad_click", "ad_play_start", "ad_play_end"}) {
            assertTrue(event, lastEvent(event).contains(props));
        }
        // ecpm is revenue per thousand: 0.005 × 1000 = 5.
        assertTrue(lastEvent("ad_show").contains("currency=USD, ecpm=5"));
        assertTrue(lastEvent("ad_play_end").contains("success=true"));
        assertEquals("event ad_complete {}", lastEvent("ad_complete"));
    }

    @Test
    public void totalRevenueCarriesBelowThresholdAndSwitchesGateEvents() {
        // 0.004 alone is kept as a stored carry without a total event; the first read happens
        // before idle, so the amount is saved during showVideoAds.
        MaxFullscreenAd.revenue = 0.004;
        AdsManager ads = initialized();
        ads.showVideoAds();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(0.004f, app.getSharedPreferences("CDPlatformKitAroCache", 0).getFloat("total_ads_revenue_usd", 0), 0);
        MaxFullscreenAd.revenue = 0.007;
        idle();
        metaData("ADJUST_SWITCH", "false");
        metaData("CDPLATFORMKIT_FIREBASE_ARO_EMIT_FIREBASE_AD_IMPRESSION", "no");
        ads.showVideoAds();
        List<String> firebase = logs("Firebase");
        assertEquals(4, firebase.size());
        assertTrue(firebase.get(2).startsWith("Ad_Impression_Revenue"));
        // 0.004 + 0.007 = 0.011 is reported as one total event; with ad_impression switched off,
        // Firebase holds 2 lines from the first ad plus these 2.
        assertTrue(firebase.get(3), firebase.get(3).startsWith("Total_Ads_Revenue_001 {currency=USD, value=0.011"));
        // Default 1 makes the assertion prove a stored zero, not a missing key.
        assertEquals(0f, app.getSharedPreferences("CDPlatformKitAroCache", 0).getFloat("total_ads_revenue_usd", 1), 0);
        // Turning ADJUST_SWITCH off before the second show leaves Adjust with its two earlier
        // lines.
        assertEquals(2, logs("Adjust").size());
    }

    @Test
    public void ecpmRoundsAndNetworksMapToAdvertiserTypes() {
        // 0.0025 × 1000 = 2.5, which the test expects to round to ecpm=3.
        MaxFullscreenAd.revenue = 0.0025;
        AdsManager ads = initialized();
        // Known network names map to fixed advertiser types; any other name is expected
        // lower-cased with spaces turned into underscores.
        String[][] networks = {{"Google AdMob", "admob"}, {"Liftoff Monetize", "vungle"}, {"Mintegral", "minregral"},
                {"Some Network", "some_network"}};
        for (String[] network : networks) {
            MaxFullscreenAd.networkName = network[0];
            ads.showVideoAds();
            idle();
            assertTrue(network[0], lastEvent("ad_load").contains("advertiser_type=" + network[1]));
        }
        assertTrue(lastEvent("ad_show").contains("ecpm=3"));
    }
}
