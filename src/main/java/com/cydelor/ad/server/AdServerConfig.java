package com.cydelor.ad.server;

/** The ad server's address, set once when the legacy application starts. */
public class AdServerConfig {
    private static String serverUrl;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }
}
