package com.cydelor.store.home.adapter;

import com.cydelor.store.ui.wideget.ShopHomeLayout;

public interface MenuAdapter {
    public interface MenuClickListener {
    }
    public Object getItemDecoration() { return null; }
    public void setMenuClickListener(ShopHomeLayout a) { }
}
