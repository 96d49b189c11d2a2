// Stand-in for Pangle (PAG SDK): the SDK's start settings.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    private final String appId;

    private PAGConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String id) {
            appId = id;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(appId);
        }
    }
}
