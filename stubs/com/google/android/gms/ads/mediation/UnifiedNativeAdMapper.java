// Stand-in for Google Mobile Ads (before 20): a native ad as an adapter hands it to mediation.
package com.google.android.gms.ads.mediation;

public class UnifiedNativeAdMapper {
    private String headline;
    private String body;
    private String callToAction;

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }
}
