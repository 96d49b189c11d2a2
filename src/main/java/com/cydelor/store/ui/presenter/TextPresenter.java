package com.cydelor.store.ui.presenter;

import android.app.Activity;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

/** The preview of a text package (see ResourcePresenter). */
public class TextPresenter extends ResourcePresenter {
    public TextPresenter(Activity activity, ShopResourcePackageV2 resourcePackage) {
        super(activity, resourcePackage);
    }
}
