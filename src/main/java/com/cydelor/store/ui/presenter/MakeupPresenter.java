package com.cydelor.store.ui.presenter;

import android.app.Activity;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

/** The preview of a makeup package (see ResourcePresenter). */
public class MakeupPresenter extends ResourcePresenter {
    public MakeupPresenter(Activity activity, ShopResourcePackageV2 resourcePackage) {
        super(activity, resourcePackage);
    }
}
