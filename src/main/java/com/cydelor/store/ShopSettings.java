package com.cydelor.store;

/** Whether the shop must reload its lists the next time it shows. */
public class ShopSettings {
    private static boolean needRefresh;

    public static void setNeedRefresh(boolean value) {
        needRefresh = value;
    }

    public static boolean isNeedRefresh() {
        return needRefresh;
    }
}
