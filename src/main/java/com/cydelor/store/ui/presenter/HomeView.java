package com.cydelor.store.ui.presenter;

import java.util.List;
import com.cydelor.photoeditor.MainActivity;
import com.cydelor.store.extension.model.info.ShopHomePageBannerV2;

public interface HomeView {
    public interface HomeViewCallback {
    }
    public Object getView() { return null; }
    public void onPostResume() { }
    public void onResume() { }
    public void release() { }
    public void setBanners(List<ShopHomePageBannerV2> a) { }
    public void setCallback(MainActivity a) { }
}
