/*
 * Base class for the library tests: before each test it restores every non-final static field of
 * the listed classes to the values captured at the first test, refills YFRemoteConfig.serverValues
 * from a copy taken when this class loaded, and starts a fresh UnityPlayerActivity. Its static
 * helpers let tests run the main looper, read what code under test logged (messages meant for
 * Unity are read from the "Unity" tag) and change the app's manifest meta-data.
 */
package com.galvatix.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.applovin.mediation.ads.MaxFullscreenAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.fineboost.core.plugin.BaseAgent;
import com.fineboost.sdk.cconfig.YFRemoteConfig;
import com.google.android.play.core.review.ReviewManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Unity does, with every singleton and stand-in back at its first state. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    /**
     * Only static fields of these classes are restored between tests; static state in any other
     * class carries over.
     */
    private static final Class<?>[] STATEFUL = {AdsManager.class, AppBillingManager.class, PrivacyManager.class,
            UnityPlayer.class, BaseAgent.class, YFRemoteConfig.class, GoogleBillingUtil.class, VerifyPurchaseUtil.class,
            MaxFullscreenAd.class, ReviewManager.class, AppLovinPrivacySettings.class};
    /**
     * Field to value snapshot, filled once on the first test and reused after.
     */
    private static Map<Field, Object> initial;
    /**
     * Restoring a field's reference would not undo changes made inside the same map, so its
     * contents are copied here and put back before every test.
     */
    private static final Map<String, String> SERVER_VALUES = new HashMap<>(YFRemoteConfig.serverValues);

    protected ActivityController<UnityPlayerActivity> unity;

    @Before
    public void startUnity() throws Exception {
        if (initial == null) {
            initial = new HashMap<>();
            for (Class<?> type : STATEFUL) {
                for (Field field : type.getDeclaredFields()) {
                    // static final fields are skipped because reflection cannot set them.
                    if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                    field.setAccessible(true);
                    // Only references are stored, so an object kept in a field and changed in
                    // place is not rewound by the restore.
                    initial.put(field, field.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) entry.getKey().set(null, entry.getValue());
        YFRemoteConfig.serverValues.clear();
        YFRemoteConfig.serverValues.putAll(SERVER_VALUES);
        // The activity is built after the reset, so its startup code sees first-state singletons.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Payloads sent to Unity's method, in order. */
    static List<String> sent(String method) {
        List<String> payloads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // A message looks like "Object.Method payload": the part before the first space is
            // matched by its ".Method" suffix, and the rest is the payload.
            String[] parts = item.msg.split(" ", 2);
            if (parts[0].endsWith("." + method)) payloads.add(parts[1]);
        }
        return payloads;
    }

    static String last(String method) {
        List<String> payloads = sent(method);
        // Returns null when nothing was sent to that method.
        return payloads.isEmpty() ? null : payloads.get(payloads.size() - 1);
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    static void metaData(String key, String value) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Edits the installed package's meta-data in place, so only reads made after this call see
        // the new value.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }
}
