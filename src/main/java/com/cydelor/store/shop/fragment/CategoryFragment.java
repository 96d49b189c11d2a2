package com.cydelor.store.shop.fragment;

import java.util.List;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

public class CategoryFragment {
    public Object getScrollContentView() { return null; }
    public void setContentHeight(int a) { }
    public void setPackageList(List<ShopResourcePackageV2> a) { }
    public void setRequestResourceListener(ResourceRequestListener a) { }
}
