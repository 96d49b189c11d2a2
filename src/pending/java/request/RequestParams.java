/*
 * Holds request parameters. userId and channel come from ParamRules maps, and every other field is
 * set through setters. Both the raw-params constructor and updateAdUnitId copy
 * ParamRules.COMMON_PARAMS into a fresh map, drop every key in EXCLUDED_KEYS, and read user_id and
 * channel from what is left. updateAdUnitId first merges the ad unit's own map on top and
 * refreshes country and region.
 */
package request;

import config.ParamRules;
import adunit.AdUnitInfo;
import app.AppConfig;

import android.text.TextUtils;

import com.tradplus.ads.common.ClientMetadata;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求参数
 */
public class RequestParams {

    private String rawParams;
    private String userId;
    private String channel;
    private String bundleId;
    private String appName;
    private String adUnitId;// adUnitId
    private String country;// country
    private String sdkVersion;
    private String carrier;
    private String appVersion;
    private String language;
    private String deviceId;
    private String region;
    private String model;
    private String osVersion;
    private String networkType; //网络类型

    public RequestParams(String rawParams) {
        this.rawParams = rawParams;
        loadDefaults();
    }

    /**
     * Leaves every field null, including userId and channel.
     */
    public RequestParams() {

    }

    /**
     * 加载默认参数 userid channel
     */
    private void loadDefaults() {
        // A fresh map is used so that removing excluded keys never changes the shared
        // COMMON_PARAMS map.
        Map<String,String> params = new HashMap<>();
        if(ParamRules.COMMON_PARAMS!=null){
            params.putAll(ParamRules.COMMON_PARAMS);
        }

        for(int i=0;i< ParamRules.EXCLUDED_KEYS.length;i++){
            if(params.get(ParamRules.EXCLUDED_KEYS[i])!=null){
                params.remove(ParamRules.EXCLUDED_KEYS[i]);
            }
        }
        // A missing or excluded key sets the field to null, replacing any earlier value.
        setUserId(params.get("user_id"));
        setChannel(params.get("channel"));
    }

    public void setUserId(String s) {
        this.userId = s;
    }

    public void setChannel(String s) {
        this.channel = s;
    }

    public void setDeviceId(String s) {
        this.deviceId = s;
    }

    public void setSdkVersion(String s) {
        this.sdkVersion = s;
    }

    public void setAppVersion(String s) {
        this.appVersion = s;
    }

    public void setAppName(String s) {
        this.appName = s;
    }

    public void setBundleId(String s) {
        this.bundleId = s;
    }

    public void setCountry(String s) {
        this.country = s;
    }

    public void setRegion(String s) {
        this.region = s;
    }

    public void setLanguage(String s) {
        this.language = s;
    }

    public void setCarrier(String s) {
        this.carrier = s;
    }

    public void setNetworkType(String s) {
        this.networkType = s;
    }

    public void setModel(String s) {
        this.model = s;
    }

    public void setOsVersion(String s) {
        this.osVersion = s;
    }


    /**
     * 根据 ad unit id 更新国家/地区，并合并该 ad unit 的参数后重新设置 userid channel
     * @param adUnitId
     */
    public void updateAdUnitId(String adUnitId) {
        AdUnitInfo adUnitInfo = ClientMetadata.C(AppConfig.getInstance().getContext()).R(adUnitId);
        // When the lookup returns null, country and region keep their previous values.
        if(adUnitInfo!=null){
            setCountry(adUnitInfo.getCountry());
            setRegion(adUnitInfo.getRegion());
        }

        this.adUnitId = adUnitId;
        Map<String,String> params = new HashMap<>();
        if(ParamRules.COMMON_PARAMS!=null){
            params.putAll(ParamRules.COMMON_PARAMS);
        }
        if(!TextUtils.isEmpty(adUnitId)){
            // Ad-unit entries are added after the common ones, so they win on a shared key: common
            // user_id a and ad-unit user_id b give userId b.
            if(ParamRules.ADUNIT_PARAMS!=null&&ParamRules.ADUNIT_PARAMS.get(adUnitId)!=null){
                params.putAll(ParamRules.ADUNIT_PARAMS.get(adUnitId));
            }
        }
        // Exclusion runs after the merge, so an excluded key is dropped even when the ad-unit map
        // sets it.
        for(int i=0;i< ParamRules.EXCLUDED_KEYS.length;i++){
            if(params.get(ParamRules.EXCLUDED_KEYS[i])!=null){
                params.remove(ParamRules.EXCLUDED_KEYS[i]);
            }
        }
        setUserId(params.get("user_id"));
        setChannel(params.get("channel"));
    }
}
