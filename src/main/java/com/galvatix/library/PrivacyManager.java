/*
 * Runs the BaseAgent/UMP consent flow for the current Unity activity and keeps a snapshot of
 * consent status, EU flag, area code and derived DMA flags, all guarded by one lock. A
 * requestPrivacy call sets a pending flag that is flushed once BaseAgent initialization has
 * started and an activity is known: immediately, on resume, or from BaseAgent's onCreate callback.
 * The flush refreshes state on the UI thread and either reports an already terminal result or asks
 * BaseAgent to show the policy. Consent callbacks refresh the snapshot and, once the status is
 * terminal, send a JSON payload to the Unity object set by setPrivacyHandler, caching it so a
 * handler registered later still gets it.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fineboost.core.plugin.BaseAgent;
import com.fineboost.core.plugin.InfoUpdateCallback;
import com.fineboost.core.plugin.UmpListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class PrivacyManager {
    private static final String TAG = "GalvaTixPrivacy";
    /**
     * Sentinel meaning no value has been read from BaseAgent yet; also used for geo and isEu.
     */
    private static final int STATUS_WAITING = -1;
    /**
     * These codes are compared against BaseAgent.getConsentStatus() results; only 1 and 3 count as
     * terminal.
     */
    private static final int CONSENT_UNKNOWN = 0;
    private static final int CONSENT_NOT_REQUIRED = 1;
    private static final int CONSENT_REQUIRED = 2;
    private static final int CONSENT_OBTAINED = 3;

    /**
     * Volatile so the double-checked locking in Instance() publishes a fully built object.
     */
    private static volatile PrivacyManager instance;

    /**
     * Guards every mutable field below; Unity and BaseAgent calls are made outside it.
     */
    private final Object lock = new Object();
    private Activity activity;
    private String unityObjectName;
    private boolean baseAgentInitialized;
    /**
     * Initialization is keyed on this instance, so a new activity triggers a fresh BaseAgent
     * setup.
     */
    private Activity baseAgentActivity;
    private boolean pendingPrivacyRequest;

    private int privacyStatus = STATUS_WAITING;
    /**
     * Always written with the same value as isEu in updateConsentState.
     */
    private int geo = STATUS_WAITING;
    private int isEu = STATUS_WAITING;
    private String areaCode = "";

    private boolean eea;
    /**
     * Defaults of true hold until the first state update or adjustDMA call.
     */
    private boolean personalization = true;
    private boolean userData = true;
    /**
     * Set only by adjustDMA and never cleared.
     */
    private boolean dmaApplied;
    private boolean terminalSent;
    /**
     * Last terminal payload sent to Unity; requestPrivacy clears it together with terminalSent so
     * a new request produces a fresh result.
     */
    private String lastTerminalPayload;

    public static PrivacyManager Instance() {
        if (instance == null) {
            synchronized (PrivacyManager.class) {
                if (instance == null) {
                    instance = new PrivacyManager();
                }
            }
        }
        return instance;
    }

    /**
     * Fed from the application's onActivityStarted, not onActivityCreated.
     */
    public void onActivityCreated(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (lock) {
            this.activity = activity;
        }
        initializeBaseAgent(activity);
    }

    /**
     * Flushing here delivers a request made while no activity was known or before initialization
     * began.
     */
    public void onActivityResumed(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (lock) {
            this.activity = activity;
        }
        initializeBaseAgent(activity);
        flushPendingPrivacyRequest();
    }

    /**
     * Comparing instances keeps a late destroy of an older activity from clearing a newer one;
     * BaseAgent initialization state is left as it is.
     */
    public void onActivityDestroyed(Activity activity) {
        synchronized (lock) {
            if (this.activity == activity) {
                this.activity = null;
            }
        }
    }

    /**
     * Replays the cached terminal payload to the new handler so a result produced before
     * registration is not lost; an empty or null name sends nothing.
     */
    public void setPrivacyHandler(String unityObjectName) {
        String payload;
        synchronized (lock) {
            this.unityObjectName = unityObjectName;
            payload = lastTerminalPayload != null
                    && unityObjectName != null
                    && unityObjectName.length() > 0 ? lastTerminalPayload : null;
        }
        sendUnityPayload(payload);
    }

    public int getGeo() {
        synchronized (lock) {
            return geo;
        }
    }

    public void requestPrivacy() {
        synchronized (lock) {
            pendingPrivacyRequest = true;
            terminalSent = false;
            lastTerminalPayload = null;
        }
        flushPendingPrivacyRequest();
    }

    public int getPrivacyStatus() {
        synchronized (lock) {
            return privacyStatus;
        }
    }

    /**
     * True for any read status other than -1 or 0, including REQUIRED (2) set by
     * markConsentRequired.
     */
    public boolean hasDmaConsent() {
        synchronized (lock) {
            return privacyStatus != STATUS_WAITING && privacyStatus != CONSENT_UNKNOWN;
        }
    }

    public boolean getDmaEea() {
        synchronized (lock) {
            return eea;
        }
    }

    public boolean getDmaPersonalization() {
        synchronized (lock) {
            return personalization;
        }
    }

    public boolean getDmaUserData() {
        synchronized (lock) {
            return userData;
        }
    }

    /**
     * These flags can be overwritten by the next updateConsentState, which recomputes them from
     * BaseAgent. Status and geo are read after the lock is released, so they may already reflect a
     * later update.
     */
    public void adjustDMA(boolean eea, boolean personalization, boolean userData) {
        synchronized (lock) {
            this.eea = eea;
            this.personalization = personalization;
            this.userData = userData;
            this.dmaApplied = true;
        }
        Helper.Instance().onDmaConsentUpdated(eea, personalization, userData);
        Helper.Instance().onPrivacyResolved(
                getPrivacyStatus(),
                getGeo(),
                eea,
                personalization,
                userData
        );
    }

    /**
     * The flag is claimed under the lock before any BaseAgent call, so a second caller with the
     * same activity returns early; on failure it is reset so the next lifecycle event retries.
     */
    private void initializeBaseAgent(Activity baseAgentActivity) {
        synchronized (lock) {
            if (baseAgentInitialized && this.baseAgentActivity == baseAgentActivity) {
                return;
            }
            baseAgentInitialized = true;
            this.baseAgentActivity = baseAgentActivity;
            activity = baseAgentActivity;
        }

        // Listener and display options are set before BaseAgent.onCreate so its first callbacks
        // already reach this listener.
        try {
            BaseAgent.setDebug(Helper.Instance().isDebug());
            BaseAgent.autoShowPolicy(false);
            BaseAgent.onlyShowUmp(true);
            BaseAgent.setTagForUnderAgeOfConsent(false);
            BaseAgent.setGeoCN(false);
            BaseAgent.setUmpListener(new UmpListener() {
                @Override
                public void onConsentInfoUpdateSuccess() {
                    updateConsentState("consent_info_success", true);
                }

                @Override
                public void onConsentInfoUpdateFailure(FormError formError) {
                    Log.w(TAG, "UMP consent info update failed: " + describeFormError(formError));
                    updateConsentState("consent_info_failure", false);
                }

                @Override
                public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                    Log.d(TAG, "UMP consent form loaded.");
                }

                @Override
                public void onConsentFormLoadFailure(FormError formError) {
                    Log.w(TAG, "UMP consent form load failed: " + describeFormError(formError));
                    // A form load failure forces status 2 without asking BaseAgent, which keeps
                    // the status non-terminal.
                    markConsentRequired();
                }

                @Override
                public void onConsentFormDismissed(FormError formError) {
                    if (formError != null) {
                        Log.w(TAG, "UMP consent form dismissed with error: " + describeFormError(formError));
                    }
                    updateConsentState("consent_form_dismissed", true);
                }

                @Override
                public void onFormCallback(int code, String message) {
                    Log.d(TAG, "UMP form callback code=" + code + ", message=" + message);
                    updateConsentState("form_callback", true);
                }
            });
            BaseAgent.onCreate(baseAgentActivity, new InfoUpdateCallback() {
                @Override
                public void onCall() {
                    // Flushing after the refresh covers a request that arrived while
                    // initialization was still running.
                    updateConsentState("base_agent_on_create", true);
                    flushPendingPrivacyRequest();
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "Fineboost privacy initialization failed.", e);
            synchronized (lock) {
                baseAgentInitialized = false;
                this.baseAgentActivity = null;
            }
        }
    }

    /**
     * The pending flag is cleared inside the lock so only one caller schedules the UI work; if a
     * condition fails the flag stays set for a later retry. baseAgentInitialized is already true
     * once setup has started, before onCreate's callback fires.
     */
    private void flushPendingPrivacyRequest() {
        final Activity activity;
        synchronized (lock) {
            activity = this.activity;
            if (!pendingPrivacyRequest || !baseAgentInitialized || activity == null) {
                return;
            }
            pendingPrivacyRequest = false;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refreshed without notifying, then checked here; unlike updateConsentState, this
                // path sends even when the EU value is still -1.
                updateConsentState("before_show_policy", false);
                int status = getPrivacyStatus();
                if (isTerminalStatus(status)) {
                    sendTerminalResult("already_terminal");
                    return;
                }

                try {
                    BaseAgent.showPolicy();
                } catch (Throwable e) {
                    Log.e(TAG, "Fineboost showPolicy failed.", e);
                    // Status becomes 2 and no payload is sent on this failure.
                    markConsentRequired();
                }
            }
        });
    }

    /**
     * Reads BaseAgent before taking the lock; an area code failure falls back to an empty string,
     * and any other failure only logs the reason. A terminal result is sent only when
     * notifyTerminal is set, the status is 1 or 3, and the EU value is not -1.
     */
    private void updateConsentState(String reason, boolean notifyTerminal) {
        try {
            int status = BaseAgent.getConsentStatus();
            int isEuValue = BaseAgent.isEu();
            String area;
            try {
                area = BaseAgent.getAreaCode();
            } catch (Throwable e) {
                area = "";
            }

            synchronized (lock) {
                privacyStatus = status;
                isEu = isEuValue;
                geo = isEuValue;
                areaCode = area == null ? "" : area;
                // The held activity is the context for reading TCF preferences; a null activity
                // yields denied flags for an EEA user who gave consent.
                DmaConsent consent = resolveDmaConsent(activity, status, isEuValue);
                eea = consent.eea;
                personalization = consent.personalization;
                userData = consent.userData;
            }
            Log.d(TAG, "Fineboost privacy status updated: reason=" + reason
                    + ", status=" + status
                    + ", isEu=" + isEuValue
                    + ", areaCode=" + area);

            if (notifyTerminal && isTerminalStatus(status) && isEuValue != STATUS_WAITING) {
                sendTerminalResult(reason);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Fineboost privacy state update failed: " + reason, e);
        }
    }

    private void markConsentRequired() {
        synchronized (lock) {
            privacyStatus = CONSENT_REQUIRED;
        }
    }

    /**
     * The first terminal result after a request is built and cached; later ones resend the
     * identical cached text, even under a different reason.
     */
    private void sendTerminalResult(String reason) {
        String payload;
        synchronized (lock) {
            if (terminalSent && lastTerminalPayload != null) {
                payload = lastTerminalPayload;
            } else {
                payload = buildPrivacyPayload(reason);
                lastTerminalPayload = payload;
                terminalSent = true;
            }
        }
        sendUnityPayload(payload);
    }

    /**
     * Called with the lock held, so it reads the fields directly. For isEu -1 the payload has isEu
     * false and isEuCode -1, nested as {"type":"json","data":{...}}.
     */
    private String buildPrivacyPayload(String reason) {
        try {
            JSONObject data = new JSONObject();
            data.put("status", privacyStatus);
            data.put("geo", geo);
            data.put("isEu", isEu == 1);
            data.put("isEuCode", isEu);
            data.put("areaCode", areaCode);
            data.put("personalization", personalization);
            data.put("userData", userData);
            data.put("dmaApplied", dmaApplied);
            data.put("eea", eea);
            data.put("reason", reason);

            JSONObject root = new JSONObject();
            root.put("type", "json");
            root.put("data", data);
            return root.toString();
        } catch (Exception e) {
            Log.e(TAG, "Build privacy payload failed.", e);
            return "";
        }
    }

    /**
     * Without a handler name nothing is sent or queued; setPrivacyHandler replays only the cached
     * terminal payload.
     */
    private void sendUnityPayload(String payload) {
        if (payload == null || payload.length() == 0) {
            return;
        }
        String objectName;
        synchronized (lock) {
            objectName = unityObjectName;
        }
        if (objectName != null && objectName.length() != 0) {
            UnityPlayer.UnitySendMessage(objectName, "_OnPrivacyResult", payload);
        }
    }

    private String describeFormError(FormError formError) {
        if (formError == null) {
            return "";
        }
        return formError.getErrorCode() + ":" + formError.getMessage();
    }

    /**
     * Non-EEA or not-required means all granted; EEA without status 3 means all denied. With
     * status 3 and purposes "1101": purpose 1 is '1' so userData is true, purpose 3 is '0' so
     * personalization is false.
     */
    private DmaConsent resolveDmaConsent(Context context, int status, int isEuValue) {
        boolean eea = isEuValue == 1;
        if (!eea || status == CONSENT_NOT_REQUIRED) {
            return new DmaConsent(eea, true, true);
        }

        if (status != CONSENT_OBTAINED) {
            return new DmaConsent(eea, false, false);
        }

        String purposeConsents = readTcfString(context, "IABTCF_PurposeConsents");
        if (purposeConsents.length() == 0) {
            return new DmaConsent(eea, false, false);
        }

        boolean userData = hasTcfPurposeConsent(purposeConsents, 1);
        boolean personalization = hasTcfPurposeConsent(purposeConsents, 3)
                && hasTcfPurposeConsent(purposeConsents, 4);
        return new DmaConsent(eea, personalization, userData);
    }

    /**
     * Tries the app's default SharedPreferences file first, then the UMP file; an empty value or
     * an exception falls through, and the result is never null.
     */
    private String readTcfString(Context context, String key) {
        if (context == null || key == null) {
            return "";
        }

        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(
                    context.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE
            );
            String value = prefs.getString(key, "");
            if (value != null && value.length() > 0) {
                return value;
            }
        } catch (Throwable ignored) {
        }

        try {
            android.content.SharedPreferences ump = context.getSharedPreferences(
                    "com.google.android.ump.USER_MESSAGING_PLATFORM",
                    Context.MODE_PRIVATE
            );
            String value = ump.getString(key, "");
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Purpose ids are one-based; an id past the string's end counts as no consent, so purpose 3 in
     * "10" gives false.
     */
    private boolean hasTcfPurposeConsent(String purposeConsents, int purposeId) {
        int index = purposeId - 1;
        return purposeConsents != null
                && index >= 0
                && index < purposeConsents.length()
                && purposeConsents.charAt(index) == '1';
    }

    private boolean isTerminalStatus(int status) {
        return status == CONSENT_NOT_REQUIRED || status == CONSENT_OBTAINED;
    }

    /**
     * Immutable result of resolveDmaConsent, copied into the fields under the lock.
     */
    private static final class DmaConsent {
        final boolean eea;
        final boolean personalization;
        final boolean userData;

        DmaConsent(boolean eea, boolean personalization, boolean userData) {
            this.eea = eea;
            this.personalization = personalization;
            this.userData = userData;
        }
    }
}
