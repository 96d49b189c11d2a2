// Stand-in for Google Mobile Ads (before 20): an Ad Manager ad request.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;
import com.google.android.gms.ads.AdRequest;

public class PublisherAdRequest extends AdRequest {
    PublisherAdRequest() {
        super(new Bundle());
    }

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
