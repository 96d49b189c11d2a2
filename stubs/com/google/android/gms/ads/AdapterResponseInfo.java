// Stand-in for Google Mobile Ads: the network that filled a request.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    public String getAdSourceName() {
        return "AdMob Network";
    }
}
