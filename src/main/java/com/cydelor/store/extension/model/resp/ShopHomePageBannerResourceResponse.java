/*
 * Adds a list of home-page banners to BaseResponseV2. getData returns the list as stored, possibly
 * null. toString reports only its size, or "null" when the list is absent.
 */
package com.cydelor.store.extension.model.resp;

import com.cydelor.store.extension.model.info.ShopHomePageBanner;

import java.util.List;

public class ShopHomePageBannerResourceResponse extends BaseResponseV2 {
    List<ShopHomePageBanner> data = null;

    public List<ShopHomePageBanner> getData() {
        return data;
    }

    public void setData(List<ShopHomePageBanner> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return super.toString() + ", data.size = " + (data == null ? "null" : data.size());
    }
}
