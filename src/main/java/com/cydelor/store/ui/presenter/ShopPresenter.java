package com.cydelor.store.ui.presenter;

import com.cydelor.store.ShopActivity;

public class ShopPresenter {
    public Object getView() { return null; }
    public boolean isPurchaseMode() { return false; }
    public void release() { }
    public void setCallback(ShopActivity a) { }
}
