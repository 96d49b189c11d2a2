// Stand-in for Google Mobile Ads (before 20): an Ad Manager banner view (see AdView).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {
    public PublisherAdView(Context context) {
        super(context);
    }

    /** The first size is the one the placeholder takes. */
    public void setAdSizes(AdSize... sizes) {
        if (sizes.length > 0) setAdSize(sizes[0]);
    }
}
