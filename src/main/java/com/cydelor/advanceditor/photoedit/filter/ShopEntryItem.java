package com.cydelor.advanceditor.photoedit.filter;

/** The entry at the head of a resource list that leads to the shop of its category. */
public class ShopEntryItem {
    private final int category;

    public ShopEntryItem(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }
}
