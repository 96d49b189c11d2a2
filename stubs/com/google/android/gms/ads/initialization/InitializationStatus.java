// Stand-in for Google Mobile Ads: the start-up state of the mediation adapters (the stand-in
// has none besides its own, which is ready).
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

public class InitializationStatus {
    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return Collections.singletonMap("com.google.android.gms.ads.MobileAds", new AdapterStatus());
    }
}
