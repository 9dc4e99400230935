/*
 * Checks what GalvaTixApplication does on start: the SDK is initialized, lifecycle events of Unity
 * activities are forwarded (logged under BaseAgent and Adjust) while other activities are not,
 * privacy and billing answer Unity once its activity exists, and Helper acts on the activity
 * started by BridgeTest.
 */
package com.galvatix.library;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GalvaTixApplicationTest extends BridgeTest {
    /**
     * An empty activity under this simple name; the test expects its events to be forwarded,
     * unlike a plain Activity's.
     */
    public static class UnityPlayerGameActivity extends Activity {
    }

    @Test
    public void startsSdkAndForwardsUnityActivityLifecycle() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GalvaTixApplication);
        assertTrue(logs("Fineboost").contains("init com.norrivex.auto.car.master.tycoon.empire"));
        assertTrue(logs("BaseAgent").contains("resume UnityPlayerActivity"));
        // The first Adjust line comes from the Unity activity's resume during setup.
        assertEquals("session resumed", logs("Adjust").get(0));

        PrivacyManager.Instance().setPrivacyHandler("Privacy");
        PrivacyManager.Instance().requestPrivacy();
        AppBillingManager.Instance().unitySetupBilling("Billing", "[]");
        idle();
        assertNotNull(last("_OnPrivacyResult"));
        assertEquals("{\"result\":true,\"code\":0}", last("_OnInitComplete"));

        unity.pause();
        assertTrue(logs("BaseAgent").contains("pause UnityPlayerActivity"));
        assertEquals("session paused", logs("Adjust").get(1));
        unity.stop().destroy();
        assertTrue(logs("BaseAgent").contains("destroy UnityPlayerActivity"));
        PrivacyManager.Instance().requestPrivacy();
        idle();
        // After the Unity activity is destroyed, a privacy request sends no result, so the count
        // stays at the first one.
        assertEquals(1, sent("_OnPrivacyResult").size());
    }

    @Test
    public void helperHoldsTheStartedUnityActivity() {
        Helper.Instance().doRestart();
        // doRestart is expected to finish the activity BridgeTest started.
        assertTrue(unity.get().isFinishing());
    }

    @Test
    public void onlyUnityActivitiesAreForwarded() {
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(UnityPlayerGameActivity.class).setup();
        assertFalse(logs("BaseAgent").contains("resume Activity"));
        assertTrue(logs("BaseAgent").contains("resume UnityPlayerGameActivity"));
    }
}
