// Stand-in for Pangle (PAG SDK): the content of a native ad (placeholder texts, a plain media
// view).
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class PAGNativeAdData {
    private final View mediaView;

    PAGNativeAdData(Context context) {
        mediaView = new View(context);
        mediaView.setBackgroundColor(Color.rgb(60, 60, 130));
        mediaView.setMinimumHeight(200);
    }

    public View getMediaView() {
        return mediaView;
    }

    public PAGImageItem getIcon() {
        return new PAGImageItem();
    }

    public String getTitle() {
        return "Sponsored";
    }

    public String getDescription() {
        return "A placeholder ad";
    }

    public String getButtonText() {
        return "Open";
    }
}
