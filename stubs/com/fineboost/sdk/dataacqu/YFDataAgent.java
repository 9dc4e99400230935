// Stand-in for the Fineboost analytics service ("EAS"). Events are logged under the tag
// "YFDataAgent"; user properties are kept as the service would (set, set once, add) and logged
// after each change. The region is the device locale's country.
package com.fineboost.sdk.dataacqu;

import android.util.Log;

import com.fineboost.sdk.dataacqu.listener.RegionCallback;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class YFDataAgent {
    private static final String TAG = "YFDataAgent";
    private static final Map<String, Object> userProperties = new TreeMap<>();

    public static void trackEvents(String eventName, Map<String, Object> properties) {
        Log.i(TAG, "event " + eventName + " " + new TreeMap<>(properties));
    }

    public static synchronized void trackUserSet(Map<String, Object> properties) {
        userProperties.putAll(properties);
        Log.i(TAG, "user " + userProperties);
    }

    public static synchronized void trackUserSetOnce(Map<String, Object> properties) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            userProperties.putIfAbsent(entry.getKey(), entry.getValue());
        }
        Log.i(TAG, "user " + userProperties);
    }

    public static synchronized void trackUserAdd(Map<String, Object> properties) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (!(entry.getValue() instanceof Number)) continue;
            Object old = userProperties.get(entry.getKey());
            double base = old instanceof Number ? ((Number) old).doubleValue() : 0;
            userProperties.put(entry.getKey(), base + ((Number) entry.getValue()).doubleValue());
        }
        Log.i(TAG, "user " + userProperties);
    }

    public static void getRegion(RegionCallback callback) {
        String country = Locale.getDefault().getCountry();
        if (country.isEmpty()) callback.onRegFailed("no region for the device locale");
        else callback.onRegSuccess(country);
    }
}
