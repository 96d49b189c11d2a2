// Stand-in for the legacy ad SDK's manager (ad service, not rebuilt): it keeps its settings and the
// country code, and serves no ads.
package com.cydelor.adsdk;

import android.content.Context;

import com.cydelor.adsdk.storage.AdCountryStore;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private static boolean debugMode;
    private String appId;
    private boolean initialized;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setAppId(int network, String appId) {
        this.appId = appId;
    }

    public String getCountryCode(Context context) {
        return AdCountryStore.getCountryCode(context);
    }

    public void updateCountryCode(Context context, String code) {
        AdCountryStore.saveCountryCode(context, code);
    }

    public void init(Context context) {
        initialized = true;
    }
}
