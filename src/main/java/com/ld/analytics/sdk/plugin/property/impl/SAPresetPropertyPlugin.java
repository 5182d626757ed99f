/*
 * Supplies common properties for track-type events. properties() combines the map from
 * getPresetProperties with each event's properties through JSONUtils.mergeJSONObject. Device,
 * identifier, emulator, channel and environment fields are gathered once by getPreset and cached
 * in presetProperty. Network type, user id and current multi count are rewritten on every call.
 * Because app version, language and the test flag are read from LdAnalyticsSdkMgr only when the
 * cache is first built, values set there after the first event do not appear.
 */
package com.ld.analytics.sdk.plugin.property.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ld.analytics.sdk.LdAnalyticsSdkMgr;
import com.ld.analytics.sdk.LdApiManager;
import com.ld.analytics.sdk.SALog;
import com.ld.analytics.sdk.core.SAContextManager;
import com.ld.analytics.sdk.plugin.property.SAPropertyPlugin;
import com.ld.analytics.sdk.plugin.property.beans.SAPropertiesFetcher;
import com.ld.analytics.sdk.plugin.property.beans.SAPropertyFilter;
import com.ld.analytics.sdk.util.DeviceUtils;
import com.ld.analytics.sdk.util.JSONUtils;
import com.ld.analytics.sdk.util.NetworkUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SAPresetPropertyPlugin extends SAPropertyPlugin {
    private final Context mContext;
    private final boolean mDisableAndroidId;
    private final boolean mDisableTrackDeviceId;
    /**
     * Null until the first getPresetProperties call, then reused for the life of the plugin.
     */
    private JSONObject presetProperty;

    public SAPresetPropertyPlugin(SAContextManager contextManager) {
        mContext = contextManager.getContext();
        // Holds the isTrackDeviceId config value as given.
        mDisableTrackDeviceId = contextManager.getInternalConfigs().isTrackDeviceId;
        // When true, getPreset leaves out android_id.
        mDisableAndroidId = contextManager.getInternalConfigs().saConfigOptions.isDisableDeviceId();
    }



    @Override
    public boolean isMatchedWithFilter(SAPropertyFilter filter) {
        // Only track-type events receive these properties.
        return filter.getType().isTrack();
    }

    @Override
    public void properties(SAPropertiesFetcher properties) {
        try {
            // Each call gets a fresh copy, so the merge cannot alter the cached object.
            JSONObject presetProperty = getPresetProperties();
            JSONUtils.mergeJSONObject(presetProperty, properties.getProperties());
        } catch (Exception e) {
            SALog.printStackTrace(e);
        }
    }

    private JSONObject getPreset() {
        JSONObject vendors = new JSONObject();
        try {
            // 手机系统
            if (!TextUtils.isEmpty(DeviceUtils.getHarmonyOSVersion())) {
                vendors.put("system", "HarmonyOS");
            } else {
                vendors.put("system", "Android");
            }

            String oaid;
            SharedPreferences oaidSp = mContext.getSharedPreferences("ldsdk_sputil_pref_file", Context.MODE_PRIVATE);
            oaid = oaidSp.getString("oaid", "");
            // If the current prefs file has no oaid, the legacy SpUtil file is read. If both are
            // empty, oaid is sent as "".
            if (oaid == null || oaid.isEmpty()) {
                // 兼容新版本获取老版本oaid
                SharedPreferences oldOaidSp = mContext.getSharedPreferences("SpUtil", Context.MODE_PRIVATE);
                oaid = oldOaidSp.getString("oaid", "");
            }
            vendors.put("oaid", oaid);

            // imei
            Map<String, String> map = DeviceUtils.getImeiAndMeid(mContext);
            String imei1 = map.get("imei1");
            String imei2 = map.get("imei2");

            // 运营商
            String name = map.get("name");
            // A missing carrier name is reported as "unknown".
            name = name == null ? "unknown" : name;
            vendors.put("carrier", name);

            String imei = "";
            // 多个imei时，自定义处理，对有效的进行排列后传输
            if (imei1 != null && !imei1.isEmpty()) {
                if (imei2 == null || imei2.equals("")) {
                    imei = imei1;
                } else {
                    imei = imei1 + "," + imei2;
                }
            } else if (imei2 != null && !imei2.isEmpty()) {
                if (imei1 == null || imei1.equals("")) {
                    imei = imei2;
                } else {
                    imei = imei2 + "," + imei1;
                }
            }
            // 无有效imei时不上报该字段
            if (!imei.isEmpty()) {
                vendors.put("imei", imei);
            }
            //mac地址
            vendors.put("mac", DeviceUtils.getMac(mContext));
            //android_id
            if (!mDisableAndroidId) {
                vendors.put("android_id", DeviceUtils.getAndroidId(mContext));
            }
            //设备useragent
            vendors.put("ua", System.getProperty("http.agent"));
            //设备唯一标识码device_id
            vendors.put("device_id", DeviceUtils.getDeviceId(mContext));
            //应用包版本号
            if (LdAnalyticsSdkMgr.getInstance().getAppVersion() != null) {
                // An app version set by the host app takes precedence over the one read from the
                // package.
                vendors.put("app_version", LdAnalyticsSdkMgr.getInstance().getAppVersion());
            } else {
                vendors.put("app_version", DeviceUtils.getAppVersion(mContext));
            }
            //外接应用SDK的language
            if (LdAnalyticsSdkMgr.getInstance().getLanguage() != null) {
                vendors.put("language", LdAnalyticsSdkMgr.getInstance().getLanguage());
            }
            //sdk版本号
            vendors.put("sdk_version", "1");
            //系统版本
            vendors.put("system_version", DeviceUtils.getOsVersion());
            //机型
            vendors.put("model_brand", DeviceUtils.getBrand() + "_" + DeviceUtils.getModel());
            //经纬度
            Map location = NetworkUtils.getLocation(mContext);
            if (location != null) {
                // The ing_lat key holds longitude first, then latitude, for example "116.4,39.9".
                vendors.put("ing_lat", (String) location.get("longitude") + "," + (String) location.get("latitude"));
            }
            //渠道id
            vendors.put("channel_id", LdApiManager.getInstance().getChannelId());
            vendors.put("sub_channel_id", LdApiManager.getInstance().getSunChannelId());
            //path
            vendors.put("path", "");
            String mnqMacId = DeviceUtils.getMnqMacId(mContext);
            String mnqVersion = DeviceUtils.getMnqVersion(mContext);
            vendors.put("mnq_mac", mnqMacId);
            vendors.put("openid", DeviceUtils.getMnqOpenId(mContext));
            vendors.put("mnq_multi_num", DeviceUtils.getMnqMultiNum(mContext));
            vendors.put("mnq_multi_index", DeviceUtils.getMnqMultiIndex(mContext));
            vendors.put("mnq_version", mnqVersion);
            vendors.put("terminal", "ANDROID");
            vendors.put("game_id", DeviceUtils.getGameId());
            // Uses the same file check as onReportedActive to label the device as emulator or real
            // machine.
            vendors.put("device_type", DeviceUtils.isFileExists() ? "mnq" : "real_machine");
            vendors.put("app_sdk_version", DeviceUtils.getLdSdkVersion());

            // 判断是否是test环境数据
            if (LdAnalyticsSdkMgr.getInstance().isTest()) {
                vendors.put("env", "test");
            }

            // Replaces device_id when the emulator version is non-empty and not "0" but no
            // emulator MAC id was found. For example, version "9" with an empty MAC id uses imei1
            // if present, otherwise the MAC.
            if (!TextUtils.isEmpty(mnqVersion) && !mnqVersion.equals("0") && TextUtils.isEmpty(mnqMacId)){
                Map<String, String> imeiMap = DeviceUtils.getImei(mContext);
                String imei11 =  imeiMap.get("imei1");
                if (!TextUtils.isEmpty(imei11)){
                    vendors.put("device_id", imei11);
                }else{
                    vendors.put("device_id", DeviceUtils.getMac(mContext));
                }
            }

        } catch (JSONException e) {
            // A JSON failure stops filling. Any fields already put are still returned.
            SALog.printStackTrace(e);
        }
        return vendors;
    }

    /**
     * 获取通用的属性
     *
     * @return json
     */
    public JSONObject getPresetProperties() {
        try {
            // The first call builds and copies the preset through a toString round trip. Later
            // calls reuse the cache.
            if (presetProperty == null) {
                JSONObject preset = getPreset();
                presetProperty = new JSONObject(preset.toString());
            }
            //网络类型
            String networkType = NetworkUtils.networkType(mContext);
            // These three fields overwrite the cached values on every call, so they stay current
            // per event.
            presetProperty.put("network_type", networkType);
            presetProperty.put("user_id", LdApiManager.getInstance().getUserId());
            presetProperty.put("mnq_current_multi_count", LdApiManager.getInstance().getCurrentMultiCount());
            // A copy is returned so that callers cannot change the cache.
            return new JSONObject(presetProperty.toString());
        } catch (JSONException e) {
            SALog.printStackTrace(e);
            // On failure an empty object is returned. The cache may already hold some of the
            // refreshed fields.
            return new JSONObject();
        }
    }
}
