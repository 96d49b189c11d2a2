/*
 * Gives the makeup editor a StampCategoryLoader bound to an activity, passing the listener and
 * load requests straight through to it.
 */
package com.cydelor.advanceditor.editbase.resource.shop.manager;

import android.app.Activity;

import com.cydelor.advanceditor.editbase.resource.shop.listener.ShopResourceListener;
import com.cydelor.advanceditor.editbase.resource.shop.loader.StampCategoryLoader;

/** Loads shop packages for the makeup editor (see StampCategoryLoader). */
public class ShopResourceManager {
    private final StampCategoryLoader loader;

    private ShopResourceManager(Activity activity) {
        loader = new StampCategoryLoader(activity);
    }

    /**
     * Builds a new manager and loader on each call, so a listener set on one instance is not seen
     * by another.
     */
    public static ShopResourceManager getInstance(Activity activity) {
        return new ShopResourceManager(activity);
    }

    public void setListener(ShopResourceListener listener) {
        loader.setListener(listener);
    }

    public void load(int category) {
        loader.load(category);
    }
}
