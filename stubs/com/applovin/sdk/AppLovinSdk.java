// Stand-in for the AppLovin SDK (an ad service, not rebuilt): initialization logs its
// configuration under "AppLovin" and reports back on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, final SdkInitializationListener listener) {
        Log.i("AppLovin", "initialize key=" + configuration.sdkKey + " mediation=" + configuration.mediationProvider
                + " units=" + configuration.adUnitIds + " testDevices=" + configuration.testDeviceIds);
        final AppLovinSdkConfiguration sdkConfiguration = new AppLovinSdkConfiguration(AppLovinPrivacySettings.hasUserConsent);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(sdkConfiguration));
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
