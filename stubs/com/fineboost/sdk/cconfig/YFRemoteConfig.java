// Stand-in for the Fineboost remote-config service. The values the server holds are plain public
// state (serverValues, holding one plain value for the key the game reads); init fetches them,
// activeFetchConfig makes the fetched values the ones getConfigValue reads.
package com.fineboost.sdk.cconfig;

import android.content.Context;

import com.fineboost.sdk.cconfig.listener.ConfigStatusChangedListener;

import java.util.HashMap;
import java.util.Map;

public class YFRemoteConfig {
    public static final Map<String, String> serverValues = new HashMap<>();

    static {
        serverValues.put("adjust_iaa_iap_gp", "1");
    }

    private static YFRemoteConfig instance;

    private RemoteConfigSettings settings = new RemoteConfigSettings.Builder().build();
    private ConfigStatusChangedListener listener;
    private Map<String, String> fetched = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    public static synchronized YFRemoteConfig getInstance() {
        if (instance == null) instance = new YFRemoteConfig();
        return instance;
    }

    public void setConfigSettings(RemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setOnNewConfigfecthed(ConfigStatusChangedListener listener) {
        this.listener = listener;
    }

    public void init(Context context) {
        fetched = new HashMap<>(serverValues);
        if (settings.autoUpdate) activeFetchConfig();
        else if (listener != null) listener.onFetchComplete();
    }

    public void activeFetchConfig() {
        active = fetched;
        if (listener != null) listener.onActiveComplete();
    }

    public String getConfigValue(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
