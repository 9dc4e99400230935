/*
 * Bridges a Unity game to attribution, analytics, in-app review, store and mail intents, and
 * remote configuration, through one lazily created singleton. The host must pass in the Activity
 * through init or onActivityAvailable, and the Application through onApplicationCreate, before
 * calling any method that needs a context. Event methods take JSON object text from the caller,
 * copy it into a HashMap with fastjson, and forward it to YFDataAgent. RemoteConfigCheck sends
 * region and config values back to Unity: the fetch callback activates the config, and the
 * activate callback reads one key. preInAppRatting caches a ReviewInfo that intentToMarket uses
 * once before falling back to store links.
 */
package com.galvatix.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.fineboost.sdk.cconfig.RemoteConfigSettings;
import com.fineboost.sdk.cconfig.YFRemoteConfig;
import com.fineboost.sdk.cconfig.listener.ConfigStatusChangedListener;
import com.fineboost.sdk.dataacqu.YFDataAgent;
import com.fineboost.sdk.dataacqu.listener.RegionCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Helper {
    /**
     * Created on first call to Instance and shared by every caller afterwards, so the fields below
     * hold process-wide state.
     */
    private static Helper _Instance;
    /**
     * Replaced on each init call and used by most context-dependent methods, so those act on
     * whichever activity was set last.
     */
    private Activity _activity;
    /**
     * Set only by onApplicationCreate and used only by doRestart to build and start the launch
     * intent.
     */
    private Application _application;

    /**
     * Name of the Unity GameObject that receives OnUpdateConfig and OnUpdateRegion through
     * UnitySendMessage.
     */
    private static String _REMOTE_CONFIG_CLASS = "AndroidRemoteConfig";

    private ReviewManager _reviewManager;
    /**
     * Filled asynchronously by preInAppRatting and cleared once a review flow completes, so each
     * token is used for at most one launch.
     */
    private ReviewInfo _reviewInfo = null;

    /**
     * The lock is taken only while the instance is still null, so later calls return without
     * synchronizing.
     */
    public static Helper Instance() {
        if(_Instance == null) {
            synchronized(Helper.class) {
                if(_Instance == null) {
                    _Instance = new Helper();
                }
            }
        }
        return _Instance;
    }

    public void init(Activity activity){
        _activity = activity;
    }

    public void onApplicationCreate(Application application){
        _application = application;
    }

    /**
     * Same effect as init: stores the activity that later calls use.
     */
    public void onActivityAvailable(Activity activity){
        init(activity);
    }

    /**
     * Pairs with onActivityPaused, so the host should call both from the matching activity
     * lifecycle callbacks.
     */
    public void onActivityResumed(){
        Adjust.onResume();
    }

    public void onActivityPaused(){
        Adjust.onPause();
    }

    // adjust

    public void adjustTrack(String eventToken){
        // The token is passed through unchanged, and no revenue or parameters are attached.
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }

    public void trackEASUserSetOnceEvent(String userMap){
        // userMap must be JSON object text such as {"level":3}, and values keep their fastjson
        // types, so nested objects arrive as JSONObject.
        com.alibaba.fastjson.JSONObject js = com.alibaba.fastjson.JSONObject.parseObject(userMap);
        Map<String,Object> map = new HashMap();
        for(Map.Entry<String, Object> it : js.entrySet()){
            map.put(it.getKey(), it.getValue());
        }
        YFDataAgent.trackUserSetOnce(map);
    }

    public void trackEASUserSetEvent(String userMap){
        com.alibaba.fastjson.JSONObject js = com.alibaba.fastjson.JSONObject.parseObject(userMap);
        Map<String,Object> map = new HashMap();
        for(Map.Entry<String, Object> it : js.entrySet()){
            map.put(it.getKey(), it.getValue());
        }
        YFDataAgent.trackUserSet(map);
    }

    public void trackEASUserSetAddEvent(String userMap){
        com.alibaba.fastjson.JSONObject js = com.alibaba.fastjson.JSONObject.parseObject(userMap);
        Map<String,Object> map = new HashMap();
        for(Map.Entry<String, Object> it : js.entrySet()){
            map.put(it.getKey(), it.getValue());
        }
        YFDataAgent.trackUserAdd(map);
    }

    public void trackCommonTelemetryEvent(String eventName){
        // Sends an empty map, so the event carries no properties.
        YFDataAgent.trackEvents(eventName, new HashMap<String, Object>());
    }

    public void onDmaConsentUpdated(boolean eea, boolean personalization, boolean userData){
        Map<String,Object> map = new HashMap();
        // The consent flags are stored as user properties with dma_ prefixed keys, whereas
        // onPrivacyResolved sends the same kind of flags as a one-off event.
        map.put("dma_eea", eea);
        map.put("dma_ad_personalization", personalization);
        map.put("dma_ad_user_data", userData);
        YFDataAgent.trackUserSet(map);
    }

    public void onPrivacyResolved(int status, int geo, boolean eea, boolean personalization, boolean userData){
        Map<String,Object> map = new HashMap();
        map.put("status", status);
        map.put("geo", geo);
        map.put("eea", eea);
        map.put("personalization", personalization);
        map.put("user_data", userData);
        YFDataAgent.trackEvents("privacy_resolved", map);
    }

    public void trackEASAdLoadEvent(String platform, String placementId, String sourceId, String adType,
                                    String advertiserType, String otherProps){
        // Load events use the six-argument map, so they carry no ecpm or currency keys.
        YFDataAgent.trackEvents("ad_load", adEventMap(platform, placementId, sourceId, adType, advertiserType, otherProps));
    }

    public void trackEASAdShowEvent(String platform, String placementId, String sourceId, String adType,
                                    String advertiserType, int ecpm, String currency, String otherProps){
        YFDataAgent.trackEvents("ad_show", adEventMap(platform, placementId, sourceId, adType, advertiserType, ecpm, currency, otherProps));
    }

    public void trackEASAdClickEvent(String platform, String placementId, String sourceId, String adType,
                                     String advertiserType, int ecpm, String currency, String otherProps){
        YFDataAgent.trackEvents("ad_click", adEventMap(platform, placementId, sourceId, adType, advertiserType, ecpm, currency, otherProps));
    }

    public void trackEASAdPlayStartEvent(String platform, String placementId, String sourceId, String adType,
                                         String advertiserType, int ecpm, String currency, String otherProps){
        YFDataAgent.trackEvents("ad_play_start", adEventMap(platform, placementId, sourceId, adType, advertiserType, ecpm, currency, otherProps));
    }

    public void trackEASAdPlayEndEvent(String platform, String placementId, String sourceId, String adType,
                                       String advertiserType, int ecpm, String currency, int duration,
                                       boolean success, String otherProps){
        // Starts from the same fields as show and click events, then adds how the playback ended.
        Map<String,Object> map = adEventMap(platform, placementId, sourceId, adType, advertiserType, ecpm, currency, otherProps);
        map.put("duration", duration);
        map.put("success", success);
        YFDataAgent.trackEvents("ad_play_end", map);
    }

    private Map<String,Object> adEventMap(String platform, String placementId, String sourceId, String adType,
                                          String advertiserType, int ecpm, String currency, String otherProps){
        // Builds the shared map first and then layers ecpm and currency on top, so these two keys
        // override any same-named keys from otherProps.
        Map<String,Object> map = adEventMap(platform, placementId, sourceId, adType, advertiserType, otherProps);
        map.put("ecpm", ecpm);
        map.put("currency", currency);
        return map;
    }

    private Map<String,Object> adEventMap(String platform, String placementId, String sourceId, String adType,
                                          String advertiserType, String otherProps){
        // The null check lets callers omit extra properties when otherProps parses to null.
        com.alibaba.fastjson.JSONObject js = com.alibaba.fastjson.JSONObject.parseObject(otherProps);
        Map<String,Object> map = new HashMap();
        if(js != null) {
            for(Map.Entry<String, Object> it : js.entrySet()){
                map.put(it.getKey(), it.getValue());
            }
        }
        // The fixed keys are written after the extras, so they win on a clash; with otherProps
        // {"ad_type":"x"} and adType "banner", the event holds "banner".
        map.put("ad_platform", platform);
        map.put("placement_id", placementId);
        map.put("source_id", sourceId);
        map.put("ad_type", adType);
        map.put("advertiser_type", advertiserType);
        return map;
    }

    public void trackEASEvent(String eventName, String argsMap){
        com.alibaba.fastjson.JSONObject js = com.alibaba.fastjson.JSONObject.parseObject(argsMap);
        Map<String,Object> map = new HashMap();
        for(Map.Entry<String, Object> it : js.entrySet()){
            map.put(it.getKey(), it.getValue());
        }
        YFDataAgent.trackEvents(eventName, map);
    }

    /**
     * @param price 价格
     */
    public void trackARO(double price) {
        // The price is forwarded unchanged; all handling happens in AdsManager.purchaseARO.
        AdsManager.Instance().purchaseARO(price);
    }

    public String getDeviceId() {
        // Returns "none" when the lookup throws, which includes being called on the main thread,
        // where the advertising id client refuses to run.
        String id = "none";
        try {
            id = AdvertisingIdClient.getAdvertisingIdInfo(_activity).getId();
        }catch (Exception ex) {

        }
        return id;
    }

    public String getVersionName() {
        try {
            return _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionName;
        }catch (Exception e) {
            e.printStackTrace();
            // Returns a readable placeholder instead of null, and sendEmail puts that text
            // straight into the subject.
            return "version name error!";
        }
    }

    public String getSystemLanguage(){
        Locale locale = null;
        // From API 24 the configuration holds a locale list, and only its first, preferred entry
        // is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = _activity.getResources().getConfiguration().getLocales().get(0);
        }
        else {
            locale = _activity.getResources().getConfiguration().locale;
        }

        // For "zh-CN" the tag contains CN, giving "cn"; "zh-TW", "zh-Hant-HK" or a bare "zh" give
        // "tw"; "en-US" gives "en".
        if(locale.getLanguage().equals("zh"))
        {
            String tag = locale.toLanguageTag();
            if(tag.contains("CN") || tag.contains("cn"))
                return "cn";
            else
                return "tw";
        }
        else{
            return locale.getLanguage();
        }
    }

    public void doRestart() {
        Intent intent = _application.getPackageManager().getLaunchIntentForPackage(_application.getPackageName());
        // NEW_TASK is needed to start an activity from an Application context, and CLEAR_TASK
        // discards the current task so the launcher activity starts fresh before the old activity
        // finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _application.startActivity(intent);
        _activity.finish();
    }

    public boolean isDebug() {
        ApplicationInfo app = _activity.getApplicationInfo();
        // Reflects the debuggable flag of the installed build's manifest, not a compile-time
        // constant.
        return ((app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public void preInAppRatting(){
        // Call this well before intentToMarket, because the request completes asynchronously; a
        // failed request leaves _reviewInfo null, so the store link is used instead.
        _reviewManager = ReviewManagerFactory.create(_activity);
        Task<ReviewInfo> request = _reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> { if(task.isSuccessful()) _reviewInfo = task.getResult();});
    }
    public void intentToMarket(){
        // The in-app flow is used only when a prepared ReviewInfo exists, and it is cleared on
        // completion whether or not a dialog was shown.
        if(_reviewInfo != null && _reviewManager != null){
            Task<Void> flow = _reviewManager.launchReviewFlow(_activity, _reviewInfo);
            flow.addOnCompleteListener(task -> { _reviewInfo = null;});
            return;
        }

        // The market scheme opens the store app, and resolveActivity checks for a handler so the
        // web URL can be used when none is installed.
        String market = "market://details?id=" + _activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(market));
        if (intent.resolveActivity(_activity.getPackageManager()) != null) {
            startActivity(_activity, intent);
        } else {
            // We can't open Google Play for some reason, so opening https://play.google.com/store instead
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + _activity.getPackageName()));
            startActivity(_activity, intent);
        }
    }

    public String getAppName(){
        try{
            // Appending an empty string turns the CharSequence label into a String.
            return _activity.getPackageManager().getApplicationLabel(_activity.getApplicationInfo()) + "";
        }catch (Throwable e) {
            Log.i("CDGame", "getAppName >> e:" + e.toString());
            return "app name error!";
        }
    }

    public void sendEmail() {
        String mailto = "mailto:support@mail.example";
        // The subject is built as the app name followed by the version, for example
        // "MyGame(android-v1.2.3)".
        String subject = getAppName() + "(android-v" + getVersionName() + ")";

        Uri uri = Uri.parse(mailto);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(_activity.getPackageManager()) != null) {
            // The chooser has an empty title and lists only apps that handle the mailto URI.
            startActivity(_activity, Intent.createChooser(intent, ""));
        } else {
            Toast.makeText(_activity, "find mail app falied !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Auto-update is disabled, and the listener is set before init, so it is attached when init
     * runs.
     */
    public void RemoteConfigCheck()
    {
        //创建远程应用配置信息
        RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder()
                .setAutoUpdateModeEnabled(false)
                .build();
        //设置远程应用配置
        YFRemoteConfig.getInstance().setConfigSettings(configSettings);
        //拉取地区定向配置数据
        YFDataAgent.getRegion(new RegionCallback() {
            @Override
            public void onRegSuccess(String s) {
                // Forwards the region string to Unity unchanged.
                _UpdateRegion(s);
            }

            // Failures are ignored, so Unity never receives an OnUpdateRegion message in that
            // case.
            @Override
            public void onRegFailed(String s) {

            }
        });

        //监听远端参数配置更新事件对象
        ConfigStatusChangedListener listener = new ConfigStatusChangedListener() {
            //拉取远程配置参数回调成功方法
            @Override
            public void onFetchComplete() {
                Log.i("YFRemoteConfig", "在线参数更新配置拉取成功，调用激活接口");
                // 拉取配置成功后，激活该配置
                YFRemoteConfig.getInstance().activeFetchConfig();
            }

            //激活远程配置参数回调成功方法
            @Override
            public void onActiveComplete() {
                // 激活配置成功后，执行获取配置参数信息
                _UpdateRemoteConfig();
            }
        };
        //设置监听远端参数配置更新事件
        YFRemoteConfig.getInstance().setOnNewConfigfecthed(listener);
        // Uses the stored activity, so init must have been called before this point.
        YFRemoteConfig.getInstance().init(this._activity);
    }

    private void _UpdateRemoteConfig(){
        try {
            // Only this one key is read, and its raw string value is passed to Unity for parsing.
            String cfg = YFRemoteConfig.getInstance().getConfigValue("adjust_iaa_iap_gp");
            // Any exception is caught and printed, so a missing Unity player does not crash the
            // config callback.
            UnityPlayer.UnitySendMessage(_REMOTE_CONFIG_CLASS, "OnUpdateConfig", cfg);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _UpdateRegion(String region){
        try {
            // Uses the same catch-and-print handling as the config update.
            UnityPlayer.UnitySendMessage(_REMOTE_CONFIG_CLASS, "OnUpdateRegion", region);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startActivity(Activity activity, Intent intent) {
        // Logs a fixed message before the null check, so it appears even when nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored silently instead of being passed to Activity.startActivity.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
