package com.galvatix.library;

import static org.junit.Assert.*;

import android.content.Context;

import com.fineboost.core.plugin.BaseAgent;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PrivacyManagerTest extends BridgeTest {
    private static JSONObject result() throws Exception {
        return new JSONObject(last("_OnPrivacyResult")).getJSONObject("data");
    }

    private static String dma(PrivacyManager privacy) {
        return privacy.getDmaEea() + " " + privacy.getDmaPersonalization() + " " + privacy.getDmaUserData();
    }

    @Test
    public void requestsConsentAndReportsIt() throws Exception {
        PrivacyManager privacy = PrivacyManager.Instance();
        assertEquals(2, privacy.getPrivacyStatus());
        privacy.setPrivacyHandler("Privacy");
        privacy.requestPrivacy();
        idle();
        // With the stub defaults (EEA, area DE, form answered 3, all purposes set) the form is
        // shown and dismissed, giving status 3 and full consent, while dmaApplied stays false.
        assertEquals("{\"status\":3,\"geo\":1,\"isEu\":true,\"isEuCode\":1,\"areaCode\":\"DE\",\"personalization\":true,"
                + "\"userData\":true,\"dmaApplied\":false,\"eea\":true,\"reason\":\"consent_form_dismissed\"}",
                result().toString());
        assertEquals(1, privacy.getGeo());
        assertEquals(3, privacy.getPrivacyStatus());
        assertTrue(privacy.hasDmaConsent());
        assertEquals("true true true", dma(privacy));
    }

    @Test
    public void latchesTerminalResultAndReplaysItToLateHandler() throws Exception {
        PrivacyManager privacy = PrivacyManager.Instance();
        privacy.requestPrivacy();
        // A result reached before any handler is set is held, an empty handler name still sends
        // nothing, and naming a real handler replays exactly one stored result.
        assertTrue(sent("_OnPrivacyResult").isEmpty());
        privacy.setPrivacyHandler("");
        assertTrue(sent("_OnPrivacyResult").isEmpty());
        privacy.setPrivacyHandler("Privacy");
        assertEquals(1, sent("_OnPrivacyResult").size());
        // adjustDMA and a new activity leave dmaApplied false in the stored result; only the next
        // requestPrivacy, on an already terminal state, sends one more result, now with dmaApplied
        // true.
        privacy.adjustDMA(false, false, false);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertFalse(result().getBoolean("dmaApplied"));
        int results = sent("_OnPrivacyResult").size();
        privacy.requestPrivacy();
        assertEquals(results + 1, sent("_OnPrivacyResult").size());
        assertTrue(result().getBoolean("dmaApplied"));
        assertEquals("already_terminal", result().getString("reason"));
    }

    @Test
    public void outsideEeaNeedsNoFormAndGrantsDma() throws Exception {
        // eu 0 is set before the activity is built, so status comes back 1, no form is shown, and
        // DMA grants personalization and user data with eea false.
        BaseAgent.eu = 0;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        PrivacyManager privacy = PrivacyManager.Instance();
        privacy.setPrivacyHandler("Privacy");
        privacy.requestPrivacy();
        assertEquals(1, result().getInt("status"));
        assertFalse(result().getBoolean("isEu"));
        assertEquals("false true true", dma(privacy));
        assertTrue(logs("BaseAgent").stream().noneMatch(m -> m.startsWith("consent form shown")));
    }

    @Test
    public void declinedConsentDeniesDmaAndSendsNothing() {
        // Answer 2 keeps consent required: the form shows but no result is sent, and DMA denies
        // personalization and user data.
        BaseAgent.formAnswer = 2;
        PrivacyManager privacy = PrivacyManager.Instance();
        privacy.setPrivacyHandler("Privacy");
        privacy.requestPrivacy();
        assertTrue(logs("BaseAgent").contains("consent form shown, answer 2"));
        assertTrue(sent("_OnPrivacyResult").isEmpty());
        assertEquals("true false false", dma(PrivacyManager.Instance()));
    }

    @Test
    public void tcfPurposesDecidePersonalizationAndUserData() {
        PrivacyManager privacy = PrivacyManager.Instance();
        Context app = RuntimeEnvironment.getApplication();
        // The strings are read by position: user data follows the first digit and personalization
        // the third. So '1001' and '1' lack personalization, '0011' lacks user data, and an empty
        // string grants neither.
        String[][] cases = {{"1011", "true true true"}, {"1001", "true false true"}, {"0011", "true true false"},
                {"1", "true false true"}, {"", "true false false"}};
        for (String[] c : cases) {
            BaseAgent.purposeConsents = c[0];
            app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                    .putString("IABTCF_PurposeConsents", c[0]).commit();
            privacy.requestPrivacy();
            assertEquals(c[0], c[1], dma(privacy));
        }
        // Changing only the UMP preference file moves the result from the empty case to the '0011'
        // result, so that file is read too.
        app.getSharedPreferences("com.google.android.ump.USER_MESSAGING_PLATFORM", 0).edit()
                .putString("IABTCF_PurposeConsents", "0011").commit();
        privacy.requestPrivacy();
        assertEquals("true true false", dma(privacy));
    }

    @Test
    public void adjustDmaReachesHelperHooks() {
        PrivacyManager privacy = PrivacyManager.Instance();
        // Arguments go in eea, personalization, user data order, matching the read-back. Two
        // Fineboost events follow: the DMA user properties, then privacy_resolved with status 2
        // and geo 1.
        privacy.adjustDMA(true, false, true);
        assertEquals("true false true", dma(privacy));
        List<String> events = logs("YFDataAgent");
        assertTrue(events.get(0), events.get(0).contains("dma_ad_personalization=false, dma_ad_user_data=true, dma_eea=true"));
        assertEquals("event privacy_resolved {eea=true, geo=1, personalization=false, status=2, user_data=true}",
                events.get(1));
    }
}
