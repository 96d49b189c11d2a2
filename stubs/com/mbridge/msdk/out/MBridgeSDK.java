// Stand-in for the Mintegral ad SDK: starting the SDK.
package com.mbridge.msdk.out;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> config, Context context, SDKInitStatusListener listener) {
        MBridgeSDKFactory.post(() -> {
            if (config.get("appId") == null || config.get("appId").isEmpty()) listener.onInitFail("no app id");
            else listener.onInitSuccess();
        });
    }
}
