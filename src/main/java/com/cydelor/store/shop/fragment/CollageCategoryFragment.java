package com.cydelor.store.shop.fragment;

import com.cydelor.store.ui.wideget.ShopCategoryLayout;

/** The collage category: its packages are grouped by the number of cells they hold. */
public class CollageCategoryFragment extends CategoryFragment {
    private final int targetSubId;
    private int cellCount;

    public CollageCategoryFragment(ShopCategoryLayout.CategoryInfo category, int userId, int targetId, int targetSubId) {
        super(category, userId, targetId);
        this.targetSubId = targetSubId;
    }

    public void setCellCount(int count) {
        cellCount = count;
    }

    public int getCellCount() {
        return cellCount;
    }
}
