// Stand-in for the face segment SDK's manager (not served): it keeps the server addresses it is given.
package com.cydelor.facesegment;

public class FaceSegmentManager {
    private static final FaceSegmentManager INSTANCE = new FaceSegmentManager();
    private String serverUrl;
    private String resourceServerUrl;

    public static FaceSegmentManager getInstance() {
        return INSTANCE;
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    public void setResourceServerUrl(String url) {
        resourceServerUrl = url;
    }
}
