package com.cydelor.store.ui.presenter;

import android.app.Activity;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

/** The preview of a filter package (see ResourcePresenter). */
public class FilterPresenter extends ResourcePresenter {
    public FilterPresenter(Activity activity, ShopResourcePackageV2 resourcePackage) {
        super(activity, resourcePackage);
    }
}
