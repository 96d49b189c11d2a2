// Stand-in for the TopOn ad SDK: the content of a native ad (placeholder texts, no images).
package com.anythink.nativead.api;

import android.view.View;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Every getter returns a fixed placeholder value, such as an empty URL, a null view or zero,
 * instead of the content the ad network supplied, as the TopOn SDK would.
 */
public class ATNativeMaterial {
    public String getTitle() { return "Sponsored"; }
    public String getDescriptionText() { return "A placeholder ad"; }
    public String getCallToActionText() { return "Open"; }
    public String getIconImageUrl() { return ""; }
    public String getMainImageUrl() { return ""; }
    public List<String> getImageUrlList() { return Collections.emptyList(); }
    public String getAdChoiceIconUrl() { return ""; }
    public String getAdFrom() { return "TopOn"; }
    public View getAdIconView() { return null; }
    public View getAdLogo() { return null; }
    public String getAdType() { return "2"; }
    public String getAdvertiserName() { return ""; }
    public int getAppCommentNum() { return 0; }
    public double getAppPrice() { return 0; }
    public double getStarRating() { return 0; }
    public Object getAdAppInfo() { return null; }
    public View getAdMediaView(Object... args) { return null; }
    public int getMainImageWidth() { return 0; }
    public int getMainImageHeight() { return 0; }
    public int getNativeAdInteractionType() { return 0; }
    public Object getNativeCustomVideo() { return null; }
    public int getNativeExpressWidth() { return 0; }
    public int getNativeExpressHeight() { return 0; }
    public int getNativeType() { return 1; }
    public Map<String, Object> getNetworkInfoMap() { return Collections.emptyMap(); }
    public double getVideoDuration() { return 0; }
    public String getVideoUrl() { return ""; }
    public int getVideoWidth() { return 0; }
    public int getVideoHeight() { return 0; }
}
