// Stand-in for the Fineboost SDK's consent agent (a remote consent service and Google's consent
// form). What the far side decides is plain public state: the region (eu, areaCode), the status the
// user's answer on the form gives (formAnswer) and the TCF purpose consents the form then stores in
// the app's default preferences. Status codes: 0 unknown, 1 not required, 2 required, 3 obtained.
package com.fineboost.core.plugin;

import android.app.Activity;
import android.util.Log;

public class BaseAgent {
    private static final String TAG = "BaseAgent";

    public static int eu = 1;
    public static String areaCode = "DE";
    public static int formAnswer = 3;
    public static String purposeConsents = "1111111111";

    private static boolean autoShowPolicy = true;
    private static boolean infoUpdated;
    private static int consentStatus = 0;
    private static UmpListener umpListener;
    private static Activity activity;

    public static void setDebug(boolean debug) {
        Log.d(TAG, "debug " + debug);
    }

    public static void autoShowPolicy(boolean autoShow) {
        autoShowPolicy = autoShow;
    }

    public static void onlyShowUmp(boolean onlyUmp) {
        Log.d(TAG, "only UMP " + onlyUmp);
    }

    public static void setTagForUnderAgeOfConsent(boolean underAge) {
        Log.d(TAG, "under age of consent " + underAge);
    }

    public static void setGeoCN(boolean geoCN) {
        Log.d(TAG, "geo CN " + geoCN);
    }

    public static void setUmpListener(UmpListener listener) {
        umpListener = listener;
    }

    public static void onCreate(Activity createdActivity, InfoUpdateCallback callback) {
        activity = createdActivity;
        infoUpdated = true;
        if (eu != 1) consentStatus = 1;
        else if (consentStatus != 3) consentStatus = 2;
        if (umpListener != null) umpListener.onConsentInfoUpdateSuccess();
        if (autoShowPolicy && consentStatus == 2) showPolicy();
        callback.onCall();
    }

    public static void showPolicy() {
        if (!infoUpdated || activity == null) throw new IllegalStateException("BaseAgent.onCreate has not run");
        Log.i(TAG, "consent form shown, answer " + formAnswer);
        consentStatus = formAnswer;
        if (formAnswer == 3) {
            activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE)
                    .edit().putString("IABTCF_PurposeConsents", purposeConsents).commit();
        }
        if (umpListener != null) umpListener.onConsentFormDismissed(null);
    }

    public static int getConsentStatus() {
        return consentStatus;
    }

    public static int isEu() {
        return infoUpdated ? eu : -1;
    }

    public static String getAreaCode() {
        return infoUpdated ? areaCode : "";
    }

    public static void onResume(Activity resumed) {
        Log.d(TAG, "resume " + resumed.getClass().getSimpleName());
    }

    public static void onPause(Activity paused) {
        Log.d(TAG, "pause " + paused.getClass().getSimpleName());
    }

    public static void onDestroy(Activity destroyed) {
        if (activity == destroyed) activity = null;
        Log.d(TAG, "destroy " + destroyed.getClass().getSimpleName());
    }
}
