/*
 * Starts the BaseApplication library when the process is created, hands the application to Helper,
 * and registers lifecycle callbacks that react only to Unity player activities. For those
 * activities, start and resume pass the activity to Helper, AppBillingManager and PrivacyManager.
 * Resume and pause also drive Helper and BaseAgent, and destroy tears down BaseAgent before
 * PrivacyManager drops its reference. Each BaseAgent and BaseApplication call is wrapped so that a
 * thrown error is logged instead of escaping.
 */
package com.galvatix.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.fineboost.core.plugin.BaseAgent;
import com.fineboost.core.plugin.BaseApplication;

public class GalvaTixApplication extends Application {
    private static final String TAG = "GalvaTixPlatform";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Catching Throwable rather than Exception means even an Error from the library is
            // only logged, so Helper setup and callback registration below still happen.
            BaseApplication.init(this);
        } catch (Throwable e) {
            Log.e(TAG, "Fineboost BaseApplication init failed.", e);
        }
        Helper.Instance().onApplicationCreate(this);
        registerActivityLifecycleCallbacks(new UnityActivityLifecycleCallbacks());
    }

    /**
     * Matching is by substring of the fully qualified class name, so any class whose name still
     * contains one of these words also counts; null yields false.
     */
    private static boolean isUnityActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        String className = activity.getClass().getName();
        return className.contains("UnityPlayerActivity")
                || className.contains("UnityPlayerGameActivity");
    }

    private static final class UnityActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (!isUnityActivity(activity)) {
                return;
            }
            // Both start and resume hand over the activity, so the receivers see the same activity
            // more than once; PrivacyManager's created hook is fed from start, not from
            // onActivityCreated.
            Helper.Instance().onActivityAvailable(activity);
            AppBillingManager.Instance().onActivityAvailable(activity);
            PrivacyManager.Instance().onActivityCreated(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!isUnityActivity(activity)) {
                return;
            }
            Helper.Instance().onActivityAvailable(activity);
            AppBillingManager.Instance().onActivityAvailable(activity);
            PrivacyManager.Instance().onActivityResumed(activity);
            Helper.Instance().onActivityResumed();
            try {
                BaseAgent.onResume(activity);
            } catch (Throwable e) {
                Log.e(TAG, "Fineboost BaseAgent onResume failed.", e);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!isUnityActivity(activity)) {
                return;
            }
            try {
                BaseAgent.onPause(activity);
            } catch (Throwable e) {
                Log.e(TAG, "Fineboost BaseAgent onPause failed.", e);
            }
            Helper.Instance().onActivityPaused();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (!isUnityActivity(activity)) {
                return;
            }
            try {
                BaseAgent.onDestroy(activity);
            } catch (Throwable e) {
                Log.e(TAG, "Fineboost BaseAgent onDestroy failed.", e);
            }
            // BaseAgent is torn down first; PrivacyManager only forgets the activity if it is
            // still the one it holds.
            PrivacyManager.Instance().onActivityDestroyed(activity);
        }
    }
}
