package com.cydelor.editor;

import com.cydelor.store.extension.model.info.ShopHomePageBannerV2;
import android.view.View;

public class ItemClickListener {
    public void onItemClick(View a, int b, ShopHomePageBannerV2 c) { }
}
