/*
 * Wraps the SensorsDataAPI tracking backend behind a lazily created singleton. initSdk configures
 * and starts the backend, asks LdApiManager for server config, records the package name and
 * debuggable flag, then may send a one-time app_active event. Every reporting method checks the
 * event name and forwards it to SensorsDataAPI.sharedInstance().track, so initSdk has to run
 * before any of them. The language, app version and test flag held here are read by
 * SAPresetPropertyPlugin when it builds the common event properties.
 */
package com.ld.analytics.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ld.analytics.sdk.util.DeviceUtils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 数据上报能力类
 */
public class LdAnalyticsSdkMgr {
    /**
     * 数据上报地址
     */
    private static final String SA_SERVER_URL = "https://analytics.example";
    /**
     * 应用是否可调试
     */
    private boolean isDebug;
    /**
     * 游戏包名
     */
    private String mPackageName;
    /**
     * App_active事件是否已上报
     */
    private boolean isReportActive = false;
    /**
     * The single shared instance, created on the first getInstance call and never replaced.
     */
    private static LdAnalyticsSdkMgr instance;

    /**
     * 是否显示上报的log  debug模式使用
     */
    private boolean isShowLog;

    /**
     * 是否是国外版
     */
    private boolean isAbroad;
    /**
     * 是否是test环境
     */
    private boolean isTest;

    /**
     * 外接应用的appVersion
     */
    private String mAppVersion = null;

    /**
     * 外接设置的language
     */
    private String mLanguage = null;

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized LdAnalyticsSdkMgr getInstance() {
        if (null == instance) {
            instance = new LdAnalyticsSdkMgr();
        }
        return instance;
    }

    /**
     * info must be non-null. Its abroad and test flags are copied before the backend starts, so
     * isAbroad() and isTest() reflect them from here on.
     */
    public void initSdk(Application context, AnalyticsInitInfo info) {
        isAbroad = info.isAbroad;
        isTest = info.isTest;

        //创建配置类
        SAConfigOptions saConfigOptions = new SAConfigOptions(SA_SERVER_URL);
        //开启自动采集
        saConfigOptions.setAutoTrackEventType(3);
        //开启全埋点 App 的 Crash 日志
        saConfigOptions.enableTrackAppCrash();
        //设置发送间隔
        saConfigOptions.setFlushInterval(3000);
        //设置缓存条目阈值
        saConfigOptions.setFlushBulkSize(5);

        // The reporting methods call SensorsDataAPI.sharedInstance(), so the backend is started
        // here, before the app_active report at the end of this method.
        SensorsDataAPI.startWithConfigOptions(context, saConfigOptions);

        LdApiManager.getInstance().getServerConfig(info.gameId, info.channelId, info.sunChannelId);

        // Set before the active report, because onReportedActive builds its system property value
        // from the package name.
        mPackageName = context.getPackageName();
        try {
            // Bitwise test of the debuggable flag. If this throws, isDebug keeps its default of
            // false.
            isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化完成后 调用app_active上传
       if (!mPackageName.equals("com.android.flysilkworm") && info.isReportActive) { //非Lychannel渠道
            // Reached only when the package is not com.android.flysilkworm and the caller left
            // isReportActive true. The source label is fixed for this path.
            onReportedActive("桌面图标启动");
       }
    }

    /**
     * APP_ACTIVE事件上报
     */
    public void onReportedActive(final String activeSource) {
        // The flag is set before anything is sent. Once a call has passed this check, later calls,
        // including ones from outside initSdk, do nothing.
        if (!isReportActive) {
            isReportActive = true;
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("active_source", activeSource);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When this returns true, a system property naming this package's MnqCommReceiver is
            // written, and the event is posted to the main looper 1500 ms later. Otherwise the
            // event is tracked at once on the calling thread.
            if (DeviceUtils.isFileExists()) {
                DeviceUtils.setSystemProperties("com.ld.get_current_multi_count", mPackageName + "/" + "com.ld.analytics.sdk.MnqCommReceiver");

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onReportedData("app_active", jsonObject);
                    }
                }, 1500);
            } else {
                onReportedData("app_active", jsonObject);
            }
        }
    }

    /**
     * 数据上报 （不包含公共埋点信息）
     * @param key 数据的key
     * @param properties 事件参数
     */
    public void onReportedData(String key, JSONObject properties) {
        try {
            // A null or empty key is only logged, never thrown. Exceptions from track are printed
            // and swallowed.
            if (checkEventName(key)) {
                SensorsDataAPI.sharedInstance().track(key, properties);
            } else {
                Log.d("LdAnalyticsSDK", "KEY IS NULL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面浏览事件
     * @param pageName
     * @param properties
     */
    public void onPageExposure(String pageName, JSONObject properties) {
        try {
            if (checkEventName(pageName)) {
                SensorsDataAPI.sharedInstance().track(pageName, properties);
            } else {
                Log.d("LdAnalyticsSDK", "KEY IS NULL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面离开事件
     * @param pageName
     * @param properties
     */
    public void onPageHide(String pageName, JSONObject properties) {
        try {
            if (checkEventName(pageName)) {
                SensorsDataAPI.sharedInstance().track(pageName, properties);
            } else {
                Log.d("LdAnalyticsSDK", "KEY IS NULL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 数据上报 （不包含公共埋点信息）
     * @param key 数据的key
     */
    public void onReportedData(String key) {
        try {
            if (checkEventName(key)) {
                // Same as the two-argument form, but the event is tracked with null properties.
                SensorsDataAPI.sharedInstance().track(key, null);
            } else {
                Log.d("LdAnalyticsSDK", "KEY IS NULL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成traceId
     */
    public String traceId() {
        String uuId = "";
        try {
            // Dashes are removed from a random UUID, so the 36-character form becomes 32 hex
            // characters. If generation throws, an empty string is returned.
            uuId = UUID.randomUUID().toString().replace("-", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuId;
    }

    private boolean checkEventName(String eventName) {
        // Rejects only null and "". A whitespace name such as " " passes.
        return !(eventName == null || eventName.isEmpty());
    }

    //设置外接应用的language
    public void setLanguage(String language) {
        // Null means not set. The preset plugin then leaves out language.
        this.mLanguage = language;
    }

    public String getLanguage() {
        return this.mLanguage;
    }

    //设置外接应用的appVersion
    public void setAppVersion(String appVersion) {
        // Null means not set. The preset plugin then falls back to the package's own version for
        // app_version.
        this.mAppVersion = appVersion;
    }

    public String getAppVersion() {
        return this.mAppVersion;
    }

    public void setUserId(String userId) {
        // The id is kept in LdApiManager, and the preset plugin reads it as user_id on every
        // event.
        LdApiManager.getInstance().setUserId(userId);
    }

    public void isShowLog(boolean showLog) {
        isShowLog = showLog;
    }

    public boolean isShowLog() {
        return isShowLog;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isAbroad() {
        return isAbroad;
    }

    public boolean isTest() {
        return isTest;
    }
}
