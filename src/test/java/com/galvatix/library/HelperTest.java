package com.galvatix.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.fineboost.sdk.cconfig.YFRemoteConfig;
import com.google.android.play.core.review.ReviewManager;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HelperTest extends BridgeTest {
    private static final String PACKAGE = "com.norrivex.auto.car.master.tycoon.empire";
    private final Helper helper = Helper.Instance();

    /**
     * Removes and returns the oldest started intent not yet read, or null if there is none, so
     * each call consumes one launch.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Registers a made-up handler activity for exactly this intent, so lookups for a matching
     * activity succeed and Helper takes its app path instead of the fallback.
     */
    private static void install(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void tracksAnalyticsToAdjustAndFineboost() {
        helper.adjustTrack("abc123");
        helper.trackEASEvent("level_up", "{\"level\":3,\"mode\":\"career\"}");
        helper.trackEASUserSetOnceEvent("{\"first_car\":\"coupe\"}");
        helper.trackEASUserSetOnceEvent("{\"first_car\":\"van\"}");
        helper.trackEASUserSetEvent("{\"garage\":2}");
        helper.trackEASUserSetEvent("{\"garage\":3}");
        helper.trackEASUserSetAddEvent("{\"coins\":150}");
        helper.trackEASUserSetAddEvent("{\"coins\":50}");
        assertTrue(logs("Adjust").contains("event abc123"));
        List<String> fineboost = logs("YFDataAgent");
        assertTrue(fineboost.contains("event level_up {level=3, mode=career}"));
        // The last Fineboost line must reflect all six user calls: set-once keeps the first value
        // (coupe, not van), set keeps the latest (garage 3), and set-add sums the amounts, 150 +
        // 50 = 200.0.
        String user = fineboost.get(fineboost.size() - 1);
        assertTrue(user, user.contains("first_car=coupe") && user.contains("garage=3") && user.contains("coins=200.0"));
    }

    @Test
    public void tracksAroRevenueOnlyWhenPositiveAndEnabled() {
        // Only 1.99 is logged: 0 is dropped because it is not positive, and 2.5 is dropped because
        // the manifest flag now reads false.
        helper.trackARO(1.99);
        helper.trackARO(0);
        metaData("CDPLATFORMKIT_FIREBASE_ARO_ENABLED", "false");
        helper.trackARO(2.5);
        assertEquals(List.of("Purchase_ARO_Revenue {currency=USD, revenue_source=google_purchase, value=1.99}"),
                logs("Firebase"));
    }

    @Test
    public void givesDeviceAndAppFacts() throws Exception {
        assertEquals("1.0.0", helper.getVersionName());
        assertEquals("Car Tycoon", helper.getAppName());
        assertEquals("en", helper.getSystemLanguage());
        assertFalse(helper.isDebug());
        // On the test thread, which Robolectric runs as the main thread, the id is none; off that
        // thread the id has 36 characters and a second call returns the same value.
        assertEquals("none", helper.getDeviceId());
        String[] ids = new String[2];
        Thread worker = new Thread(() -> {
            ids[0] = helper.getDeviceId();
            ids[1] = helper.getDeviceId();
        });
        worker.start();
        worker.join();
        assertEquals(36, ids[0].length());
        assertEquals(ids[0], ids[1]);
    }

    @Test
    public void mapsChineseLocalesToCnOrTw() {
        // Mainland China maps to cn, Taiwan and Hong Kong both map to tw, and other locales keep
        // their language code.
        String[][] cases = {{"zh-rCN", "cn"}, {"zh-rTW", "tw"}, {"zh-rHK", "tw"}, {"fr-rFR", "fr"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            assertEquals(c[0], c[1], helper.getSystemLanguage());
        }
    }

    @Test
    public void showsInAppReviewOnceThenStorePage() {
        // The first intentToMarket, after preInAppRatting has finished on the looper, shows the
        // in-app review once and starts nothing; the second, with no market app installed, opens
        // the https store page.
        helper.preInAppRatting();
        idle();
        helper.intentToMarket();
        idle();
        assertEquals(1, logs("Review").size());
        assertNull(nextStarted());
        helper.intentToMarket();
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, nextStarted().getDataString());
    }

    @Test
    public void opensMarketWhenAStoreAppResolvesIt() {
        ReviewManager.available = false;
        helper.preInAppRatting();
        idle();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
        install(market);
        helper.intentToMarket();
        assertEquals(market.getDataString(), nextStarted().getDataString());
        assertTrue(logs("Review").isEmpty());
    }

    @Test
    public void sendsMailWithAppSubjectElseToasts() {
        // With no mailto handler only a toast appears; once one is installed the mail goes through
        // a chooser, and its subject joins app name and version as name(android-vVERSION).
        helper.sendEmail();
        assertEquals("find mail app falied !", ShadowToast.getTextOfLatestToast());
        install(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example")));
        helper.sendEmail();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Car Tycoon(android-v1.0.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void remoteConfigSendsRegionAndActivatedValue() {
        // Overriding the stub server value makes the activated value iap_only instead of its
        // default.
        YFRemoteConfig.serverValues.put("adjust_iaa_iap_gp", "iap_only");
        helper.RemoteConfigCheck();
        assertEquals("US", last("OnUpdateRegion"));
        assertEquals("iap_only", last("OnUpdateConfig"));
    }

    @Test
    public void restartRelaunchesTheGame() {
        helper.doRestart();
        Intent launch = nextStarted();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(unity.get().isFinishing());
    }
}
