package com.cydelor.common.ads.manager;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    public static AdManager getInstance(Context a) { return INSTANCE; }
    public void destroyAd(int a) { }
    public void pauseBanner(int a) { }
    public void showAd(int a, RelativeLayout b, RelativeLayout c) { }
    public void showBanner(int a, RelativeLayout b) { }
}
