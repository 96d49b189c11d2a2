package com.cydelor.beautyedit.makeup;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

public class ShopTemplate {
    public void setEnTitle(String a) { }
    public void setPackageUrl(String a) { }
    public void setResourcePackage(ShopResourcePackageV2 a) { }
    public void setThumbUrl(String a) { }
    public void setTitle(String a) { }
}
